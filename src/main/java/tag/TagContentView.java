/*
 * Builds its whole layout in code: a horizontal, vertically centred row with gap_4 above and
 * below, holding a tag TextView and then a content TextView. The tag shows an int and the content
 * any CharSequence. There is only a Context constructor, so the view is created from code rather
 * than inflated from XML.
 */
package tag;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;

/**
 * One row of a fill-in answer: the blank's number in a small tag, then its content.
 */
public class TagContentView extends LinearLayout {
    private final TextView tagView;
    private final TextView contentView;

    public TagContentView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = getResources().getDimensionPixelSize(R.dimen.gap_4);
        setPadding(0, pad, 0, pad);
        tagView = new TextView(context);
        tagView.setGravity(Gravity.CENTER);
        // A minimum width keeps the tag at least gap_16 wide even for a single digit.
        tagView.setMinWidth(getResources().getDimensionPixelSize(R.dimen.gap_16));
        tagView.setBackgroundResource(R.drawable.bg_card_brand_soft_v2);
        tagView.setTextColor(getResources().getColor(R.color.color_brand));
        contentView = new TextView(context);
        // Only left padding, gap_8, separates the content from the tag.
        contentView.setPadding(getResources().getDimensionPixelSize(R.dimen.gap_8), 0, 0, 0);
        contentView.setTextColor(getResources().getColor(R.color.color_text_main));
        addView(tagView);
        addView(contentView);
    }

    public void setTagText(int number) {
        // String.valueOf is needed because setText(int) would treat the number as a string
        // resource id.
        tagView.setText(String.valueOf(number));
    }

    public void setContentText(CharSequence text) {
        contentView.setText(text);
    }
}
