/*
 * Holds the settings for a wheel-style option picker as public mutable fields: listeners, texts,
 * initial selections, cyclic and linkage flags, colours, sizes and the wheel divider style. The
 * constructor fills in the visual defaults and picks the theme from its type argument. Every other
 * field is assigned directly by callers.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.view.WheelView;

import app.pickerres.PickerResources;

public class PickerOptions {

    public Context context;

    public OnOptionsSelectListener optionsSelectListener;
    public OnOptionsSelectChangeListener optionsChangeListener;
    public CustomListener layoutListener;

    // 自定义控件
    public ViewGroup container; //自定义布局容器

    public int cycleLength;
    public boolean linkage = false;

    /* 选项的文字 */
    public String submitText;
    public String cancelText;

    public String submitLabel;
    public String cancelLabel;

    public String titleText;

    public boolean[] linkageFlags = new boolean[]{true, true, true, false, false, false};

    public int selectedOption1;
    public int selectedOption2;
    public int selectedOption3;

    public boolean cyclic1 = false;
    public boolean cyclic2 = false;
    public boolean cyclic3 = false;

    // 各种监听
    public View.OnClickListener confirmClickListener;

    public boolean dismissOnOutside = false;
    public boolean autoDismiss = false;
    public boolean centerLabel;

    public int gravity;
    public int cancelColor;
    public int submitColor;
    public int textColorCenter;
    public int backgroundColor;
    public int dividerColor;
    public int themeId;

    public int textAlignment;
    public int textSize;
    public int itemTextSize;
    public int textColorOut;
    public int textColorLabel;

    public int dividerRuleColor;

    public int titleColor;

    public float lineSpacingMultiplier;

    public boolean hasOverlay;
    public boolean isTouchOutside;

    public String label;
    public int visibleItems;
    public int lineSpacing;

    public WheelView.DividerType wheelStyle;

    public Typeface wheelTypeface;

    /**
     * Fields the constructor leaves alone keep Java defaults: 0 for the selected options,
     * cycleLength, visibleItems and lineSpacing, false for centerLabel, and null for listeners,
     * texts, label and container.
     */
    public PickerOptions(int type) {
        this.gravity = Gravity.CENTER;
        // Colours are ARGB ints; the 0xFF high byte makes each one fully opaque.
        this.cancelColor = 0xFF057DFF;
        this.submitColor = 0xFF057DFF;
        this.textColorCenter = Color.BLACK;
        this.backgroundColor = 0xFFFFFFFF;
        this.dividerColor = 0xFFF5F5F5;
        // Type 1 selects PickerResources.TYPE_ONE_THEME; every other value, 0 included, gets the
        // default theme.
        this.themeId = type == 1 ? PickerResources.TYPE_ONE_THEME : PickerResources.DEFAULT_THEME;

        this.textAlignment = Gravity.CENTER;
        this.textSize = 18;
        this.itemTextSize = 18;
        this.textColorOut = 0xFFA8A8A8;
        this.textColorLabel = 0xFF2A2A2A;
        this.dividerRuleColor = 0xFFD5D5D5;
        // Title text defaults to opaque white, unlike the dark label colour and the black centre
        // text.
        this.titleColor = 0xFFFFFFFF;
        this.lineSpacingMultiplier = 1.6f;
        this.hasOverlay = true;
        this.isTouchOutside = false;

        this.wheelTypeface = Typeface.MONOSPACE;

        this.wheelStyle = WheelView.DividerType.FILL;

    }


}
