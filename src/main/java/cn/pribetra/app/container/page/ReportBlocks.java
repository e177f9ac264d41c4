/*
 * Supplies the five block views for report_page. Each shares one base that accepts a block only
 * when its region code matches and its trimmed, lower-cased container type is custom. A block
 * finds its section by mapping its region code to an anchor id in anchorOf and resolving that
 * anchor through BlockAnchors.unitInBody inside report_shell_body. bind then makes a found section
 * visible.
 */
package cn.pribetra.app.container.page;

import android.content.Context;
import android.view.View;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PageRenderParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 报告页块视图。
 */
final class ReportBlocks {

    private static final String PAGE = "report_page";

    private ReportBlocks() {
    }

    /**
     * Covers exactly the five region codes returned by the subclasses below. Any other code yields
     * null, which unitOf turns into a null section and bind into false, so a new report region
     * needs a case here as well as a subclass.
     */
    private static Integer anchorOf(String region) {
        switch (region) {
            case "report_video":
                return Integer.valueOf(R.id.tv_video);
            case "report_exam":
                return Integer.valueOf(R.id.tv_exam);
            case "report_chapter":
                return Integer.valueOf(R.id.tv_chapter);
            case "report_point":
                return Integer.valueOf(R.id.tv_point);
            case "report_recommend":
                return Integer.valueOf(R.id.tv_recommand);
            default:
                return null;
        }
    }

    private static View unitOf(View body, String region) {
        Integer id = anchorOf(region);
        if (id == null) {
            return null;
        }
        // Scoped to the report_shell_body container, with the region's anchor id unboxed.
        return BlockAnchors.unitInBody(body, R.id.report_shell_body, id.intValue());
    }

    static List<BlockView> views() {
        List<BlockView> list = new ArrayList<>();
        list.add(new VideoRing());
        list.add(new ExamReport());
        list.add(new PointMastery());
        list.add(new ChapterReport());
        list.add(new Recommend());
        return list;
    }

    private abstract static class ReportBlock implements BlockView, BlockRenderers.PageAware {
        @Override
        public boolean supportsPage(String pageKey) {
            return PAGE.equals(pageKey);
        }

        @Override
        public boolean accepts(String pageKey, PageRenderParser.Block block) {
            // Example: report_chapter with type "CUSTOM " is accepted, while the same region with
            // a null type becomes "" and is rejected.
            if (block != null && regionCode().equals(block.regionCode)) {
                String containerType = block.containerType;
                String type = containerType == null ? "" : containerType.trim().toLowerCase(Locale.ROOT);
                return expectType().equals(type);
            }
            return false;
        }

        String expectType() {
            return "custom";
        }

        @Override
        public View sectionView(Context c, View b, PageRenderParser.Block block) {
            return unitOf(b, regionCode());
        }

        @Override
        public boolean bind(PageShell.Host host, PageRenderParser.Block block, View section) {
            // This page has no redline regions: every found section is made VISIBLE and reported
            // bound, and a missing body or anchor gives false.
            if (section == null) {
                return false;
            }
            section.setVisibility(View.VISIBLE);
            return true;
        }
    }

    private static final class VideoRing extends ReportBlock {
        @Override public String regionCode() { return "report_video"; }
    }

    private static final class ExamReport extends ReportBlock {
        @Override public String regionCode() { return "report_exam"; }
    }

    private static final class PointMastery extends ReportBlock {
        @Override public String regionCode() { return "report_point"; }
    }

    private static final class ChapterReport extends ReportBlock {
        @Override public String regionCode() { return "report_chapter"; }
    }

    private static final class Recommend extends ReportBlock {
        @Override public String regionCode() { return "report_recommend"; }
    }
}
