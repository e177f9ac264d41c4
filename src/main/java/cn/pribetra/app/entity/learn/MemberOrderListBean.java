/*
 * Wraps a list of membership orders behind one getter and setter; the field holds whatever list
 * reference is passed in, including null.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class MemberOrderListBean {

    private List<MemberOrderBean> list;

    public List<MemberOrderBean> getList() {
        return list;
    }

    public void setList(List<MemberOrderBean> list) {
        this.list = list;
    }
}
