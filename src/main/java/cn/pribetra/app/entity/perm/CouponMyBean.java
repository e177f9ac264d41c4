/*
 * List of coupon items plus total and usable counts, as public fields.
 */
package cn.pribetra.app.entity.perm;

import java.util.List;

public class CouponMyBean {
    public List<CouponItemBean> list;
    public int total;
    public int usable;
}
