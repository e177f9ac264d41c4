/*
 * Read-only view of one order: its amount, timestamps, express and shipping details, receiver
 * details, status and the courses it contains. Every value except isDelivery is a String, so
 * callers parse or format amounts and times themselves. isDelivery is an int flag whose values the
 * class does not define.
 */
package cn.pribetra.app.entity.course;

import java.io.Serializable;

import java.util.List;

public class OrderDetailsBean implements Serializable {
    private String amount;
    private String completeTime;
    /**
     * May be null or empty. The getter returns the held list itself, so any change a caller makes
     * to it shows through this object.
     */
    private List<CourseInfosBean> courseInfos;
    private String deliveryTime;
    private String expressId;
    private String expressName;
    private String expressNo;
    private String expressUrl;
    private String freight;
    private int isDelivery;
    private String orderNo;
    private String payTime;
    private String postId;
    private String receiverAddress;
    private String receiverName;
    private String receiverPhone;
    /**
     * status is a String here, unlike the int status fields in other beans, so compare it as text.
     */
    private String status;

    public String getAmount() {
        return amount;
    }

    public String getCompleteTime() {
        return completeTime;
    }

    public List<CourseInfosBean> getCourseInfos() {
        return courseInfos;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public String getExpressId() {
        return expressId;
    }

    public String getExpressName() {
        return expressName;
    }

    public String getExpressNo() {
        return expressNo;
    }

    public String getExpressUrl() {
        return expressUrl;
    }

    public String getFreight() {
        return freight;
    }

    public int getIsDelivery() {
        return isDelivery;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getPayTime() {
        return payTime;
    }

    public String getPostId() {
        return postId;
    }

    public String getReceiverAddress() {
        return receiverAddress;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public String getStatus() {
        return status;
    }
}
