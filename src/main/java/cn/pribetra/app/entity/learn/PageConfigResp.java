/*
 * Page configuration response: page, course-type and access codes plus a list of RegionConfig
 * entries, with region() finding an entry by its code.
 */
package cn.pribetra.app.entity.learn;

import java.util.List;

public class PageConfigResp {
    private String contentAccessLevel;
    private String courseTypeCode;
    private String pageCode;
    private List<RegionConfig> regions;

    public String getContentAccessLevel() {
        return contentAccessLevel;
    }

    public String getCourseTypeCode() {
        return courseTypeCode;
    }

    public String getPageCode() {
        return pageCode;
    }

    public List<RegionConfig> getRegions() {
        return regions;
    }

    /**
     * Scans the list in order and returns the first region whose code equals regionCode. A null
     * list or null code returns null, null entries are skipped, and duplicates resolve to the
     * earliest match; for example, entries coded "a", null, "b", "b" return the first "b" for "b".
     */
    public RegionConfig region(String regionCode) {
        if (regions == null || regionCode == null) return null;
        for (RegionConfig r : regions) {
            // equals is called on the argument, so an entry whose own code is null just fails to
            // match instead of throwing.
            if (r != null && regionCode.equals(r.getRegionCode())) return r;
        }
        return null;
    }

    public void setContentAccessLevel(String contentAccessLevel) {
        this.contentAccessLevel = contentAccessLevel;
    }

    public void setCourseTypeCode(String courseTypeCode) {
        this.courseTypeCode = courseTypeCode;
    }

    public void setPageCode(String pageCode) {
        this.pageCode = pageCode;
    }

    public void setRegions(List<RegionConfig> regions) {
        this.regions = regions;
    }
}
