/*
 * Public-field coupon record with ids, texts, coin amount, status code, add-on details and string
 * timestamps.
 */
package cn.pribetra.app.entity.perm;

public class CouponItemBean {
    public long couponId;
    public String title;
    public String subTitle;
    public String kind;
    public int amountCoin;
    public String expireAt;
    public int status;
    public long userCouponId;
    public String addonFamily;
    public int addonQty;
    public String usedAt;
    public String receivedAt;
}
