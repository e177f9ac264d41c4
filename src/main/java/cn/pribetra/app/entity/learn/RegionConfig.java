/*
 * Settings for one page region: identifiers, access fields, display and packaging strings, a sort
 * value and two integer flags, all through plain getters and setters. isAvailable turns the
 * integer available into a boolean. PageConfigResp.region finds entries of this type by
 * regionCode.
 */
package cn.pribetra.app.entity.learn;

public class RegionConfig {
    private String accessGate;
    private String accessLevel;
    /**
     * Kept as an int, not a boolean; only isAvailable interprets it, and it treats just 1 as true.
     */
    private int available;
    private String containerType;
    private int id;
    private String packaging;
    private String pageCode;
    /**
     * params and sourceExtra are opaque strings; nothing here parses them.
     */
    private String params;
    private String regionCode;
    private String regionTitle;
    private String sceneCode;
    /**
     * Only stored: this class does not order regions by it, and PageConfigResp.region returns
     * matches in list order regardless of sort.
     */
    private int sort;
    private String sourceExtra;
    /**
     * Separate from available and has no helper method; this class never combines the two.
     */
    private int status;

    public String getAccessGate() {
        return accessGate;
    }

    public String getAccessLevel() {
        return accessLevel;
    }

    public int getAvailable() {
        return available;
    }

    public String getContainerType() {
        return containerType;
    }

    public int getId() {
        return id;
    }

    public String getPackaging() {
        return packaging;
    }

    public String getPageCode() {
        return pageCode;
    }

    public String getParams() {
        return params;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getRegionTitle() {
        return regionTitle;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public int getSort() {
        return sort;
    }

    public String getSourceExtra() {
        return sourceExtra;
    }

    public int getStatus() {
        return status;
    }

    /**
     * available 1 gives true, while 0, 2 or -1 give false, so an unset value (0) counts as
     * unavailable.
     */
    public boolean isAvailable() {
        return available == 1;
    }

    public void setAccessGate(String accessGate) {
        this.accessGate = accessGate;
    }

    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public void setPageCode(String pageCode) {
        this.pageCode = pageCode;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setRegionTitle(String regionTitle) {
        this.regionTitle = regionTitle;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setSourceExtra(String sourceExtra) {
        this.sourceExtra = sourceExtra;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
