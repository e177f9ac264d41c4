package app.attrs;

import cn.pribetra.app.R;

/**
 * Attribute sets of the custom views, read with obtainStyledAttributes by index.
 */
public final class StyleableIds {

    private StyleableIds() {
    }

    public static final int[] commonTitleBar = R.styleable.CommonTitleBar;
    public static final int[] emptyView = R.styleable.EmptyView;
    public static final int[] SCORING_SCALE_VIEW = R.styleable.ScoringScaleView;
    public static final int[] attrGroup103 = R.styleable.StatusBarHeightView;
    public static final int[] attrGroup111 = R.styleable.TextRoundProgress;
}
