/*
 * Result of a paper request: a delivery number, error text, file locations, remaining quota and a
 * status code, exposed through getters only with no setters.
 */
package cn.pribetra.app.entity.learn;

public class PaperTakeBean {
    private String deliveryNo;//出题单号
    private String error;
    private String expireAt;//过期时间
    private String fileUrl;//文件地址
    private String fileUrlSigned;//签名
    private String quotaText;
    /**
     * Boxed, so an absent value is null, kept distinct from a remaining quota of 0.
     */
    private Integer remain;//剩余额度
    /**
     * Primitive boolean, false unless filled; its getter uses the isX form.
     */
    private boolean     cdn;
    /**
     * Defaults to 0 when not filled; this class does not interpret status values.
     */
    private int     status;//当前生成状态

    public String getDeliveryNo() {
        return deliveryNo;
    }

    public String getError() {
        return error;
    }

    public String getExpireAt() {
        return expireAt;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileUrlSigned() {
        return fileUrlSigned;
    }

    public String getQuotaText() {
        return quotaText;
    }

    public Integer getRemain() {
        return remain;
    }

    public int getStatus() {
        return status;
    }

    public boolean isCdn() {
        return cdn;
    }
}
