/*
 * Payment response bean whose data field has its own type, so one class describes both the outer
 * reply and the object nested inside it, and every level carries all seven fields.
 */
package cn.pribetra.app.entity.course;

public class PayZFB {
    private String aliResult;
    private int code;
    private int count;
    /**
     * Self-typed nesting: getData returns another PayZFB whose own data may in turn be set, with
     * no depth limit here.
     */
    private PayZFB data;
    /**
     * isPay is held as a String, not a boolean or int.
     */
    private String isPay;
    private String msg;
    private String orderNo;

    public String getAliResult() {
        return aliResult;
    }

    public int getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public PayZFB getData() {
        return data;
    }

    public String getIsPay() {
        return isPay;
    }

    public String getMsg() {
        return msg;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setAliResult(String aliResult) {
        this.aliResult = aliResult;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setData(PayZFB data) {
        this.data = data;
    }

    public void setIsPay(String isPay) {
        this.isPay = isPay;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
    
    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
}
