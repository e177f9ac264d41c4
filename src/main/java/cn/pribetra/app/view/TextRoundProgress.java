/*
 * Draws a ring in one color, then an arc over it showing progress out of max. It can also draw a
 * percentage with a label below it, all centered on the view's width. Colors, widths, text sizes,
 * max, start angle and text visibility come from a styleable attribute group by index, with
 * defaults when absent. setProgress can be called from any thread because it redraws through
 * postInvalidate.
 */
package cn.pribetra.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.attrs.StyleableIds;

import cn.pribetra.app.R;

/**
 * 自定义带圆弧的进度条
 */
public class TextRoundProgress extends View {
    private Paint paint;

    private int roundColor;
    private float strokeWidth;
    private int progressColor;//进度条颜色
    private float roundProgressWidth;//进度圆弧宽度
    private String text;//要显示的文字
    private int textColor;//文字颜色
    private int numColor;//数字颜色
    private float textSize;
    private float numTextSize;
    private int max;
    private int progress;
    private boolean isFilled;
    private boolean showText;
    private int startAngle;

    public TextRoundProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextRoundProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        //获取自定义属性和默认值
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, StyleableIds.attrGroup111);
        roundColor = mTypedArray.getColor(5,
                getResources().getColor(R.color.legacy_main_theme));
        // The defaults 5, 15 and 12 are raw pixels, not dp, since getDimension returns its default
        // unchanged.
        strokeWidth = mTypedArray.getDimension(8, 5);
        progressColor = mTypedArray.getColor(3,
                getResources().getColor(R.color.legacy_main_theme));
        // The progress arc defaults to the ring's stroke width.
        roundProgressWidth = mTypedArray.getDimension(4, strokeWidth);
        text = mTypedArray.getString(10);
        textColor = mTypedArray.getColor(11,
                getResources().getColor(R.color.color_text_aux));
        numColor = mTypedArray.getColor(1,
                getResources().getColor(R.color.color_brand_deep));
        textSize = mTypedArray.getDimension(13, 15);
        numTextSize = mTypedArray.getDimension(2, 12);
        max = mTypedArray.getInteger(0, 100);
        // Canvas angles run clockwise from 3 o'clock, so the default of 90 starts the arc at the
        // bottom.
        startAngle = mTypedArray.getInt(9, 90);
        showText = mTypedArray.getBoolean(12, true);
        isFilled = mTypedArray.getBoolean(14, false);

        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both circle coordinates use half the width, so the ring is positioned by the width
        // alone.
        int centre = getWidth() / 2; //获取圆心的x坐标
        // Pulling the radius in by half the stroke keeps the ring inside the view bounds.
        int radius = (int) (centre - strokeWidth / 2f); //圆环的半径
        paint.setStrokeWidth(strokeWidth); //设置圆环的宽度
        paint.setColor(roundColor); //设置圆环的颜色
        paint.setAntiAlias(true); //消除锯齿
        paint.setStyle(Paint.Style.STROKE); //设置空心
        canvas.drawCircle(centre, centre, radius, paint); //画出圆环

        paint.setStrokeWidth(roundProgressWidth); //设置进度的宽度
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(progressColor);  //设置进度的颜色
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);  //用于定义的圆弧的形状和大小的界限
        // Uses integer math: progress 25 of max 100 sweeps 90 degrees, and a max of 0 draws no
        // arc.
        int sweepAngle = max == 0 ? 0 : progress * 360 / max;
        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);  //根据进度画圆弧

        canvas.save();
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        // With progress 25 and max 100, this gives 25.
        int percent = (int) (((float) progress / (float) max) * 100);  //中间的进度百分比，先转换成float在进行除法运算，不然都为0

        if (!showText) {
            return;
        }

        // The percentage is drawn only together with a non-empty label.
        if (text != null && text.length() > 0 && percent >= 0) {
            float textWidth = paint.measureText(text);   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间
            // The label's baseline sits textSize plus 5 px below the center, under the percentage,
            // whose baseline is the center itself.
            canvas.drawText(text, centre - textWidth / 2f, centre + textSize + 5f, paint);  //画出文字

            paint.setColor(numColor);
            paint.setTextSize(numTextSize);
            float numWidth = paint.measureText(percent + "%");   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间

            //圆环居中
            canvas.drawText(percent + "%", centre - numWidth / 2f, centre, paint);  //画出进度
        }
    }

    /**
     * 获取进度.需要同步
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
     * 刷新界面调用postInvalidate()能在非UI线程刷新
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        // Values above max are clamped rather than rejected; for example, 150 with max 100 stores
        // 100.
        if (progress > max) {
            progress = max;
        }
        this.progress = progress;
        postInvalidate();
    }

    /**
     * 设置文本显示内容
     */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        // Zero is allowed, in which case onDraw draws no arc. The new max takes effect on the next
        // draw.
        this.max = max;
    }

}
