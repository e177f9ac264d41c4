/*
 * A placeholder view that shows an image, a message and a secondary text line. Each of these three
 * starts with the layout's content, can be overridden by XML attributes when the view is
 * constructed, and can be changed later through the setters. It consumes the touches it receives,
 * so taps on it do not reach the views behind it.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.attrs.StyleableIds;

import cn.pribetra.app.R;

public class EmptyView extends FrameLayout {
    private TextView emptyText;
    private TextView goHomeText;
    private ImageView emptyImage;

    public EmptyView(@NonNull Context context) {
        this(context, null);
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_empyt, this, true);
        emptyImage = findViewById(R.id.img_empty);
        emptyText = findViewById(R.id.tv_empty);
        goHomeText = findViewById(R.id.tv_go_home);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.emptyView);
            // -1 marks "attribute absent", so the layout's image is replaced only when a resource
            // is given; null strings likewise leave the layout's texts in place.
            int attr1 = array.getResourceId(2, -1);
            String attr2 = array.getString(1);
            String attr3 = array.getString(0);
            if (attr1 != -1) {
                emptyImage.setImageResource(attr1);
            }
            if (attr2 != null) {
                emptyText.setText(attr2);
            }
            if (attr3 != null) {
                goHomeText.setText(attr3);
            }
            // Recycled only after all three values have been read and applied.
            array.recycle();

        }
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {

    }
    public void setResource(int id) {
        emptyImage.setImageResource(id);
    }
    public void  setText(CharSequence txt){
        emptyText.setText(txt);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setGoHome(CharSequence txt) {
        goHomeText.setText(txt);
    }

    /**
     * Returns the secondary text view itself, so callers can attach a click listener or restyle
     * it.
     */
    public TextView getGoHome() {
        return goHomeText;
    }
}
