/*
 * Carries one export result: download and QR links, byte size, item count, expiry text and usage
 * limits. With getters only, fields are filled solely by code that writes the private fields
 * directly.
 */
package cn.pribetra.app.entity.learn;

public class KoujueExportBean {
    private String batchName;
    private long bytes;
    private int count;
    private String expireAt;
    /**
     * Boxed counters stay null when unset, unlike count and bytes, which default to 0.
     */
    private Integer freeLimit;
    private String name;
    private String qrUrl;
    private Integer remain;
    private String url;
    private Integer used;
    private Integer vipLimit;

    public String getBatchName() { return batchName; }
    public long getBytes() { return bytes; }
    public int getCount() { return count; }
    public String getExpireAt() { return expireAt; }
    public Integer getFreeLimit() { return freeLimit; }
    public String getName() { return name; }
    public String getQrUrl() { return qrUrl; }
    public Integer getRemain() { return remain; }
    public String getUrl() { return url; }
    public Integer getUsed() { return used; }
    public Integer getVipLimit() { return vipLimit; }
}
