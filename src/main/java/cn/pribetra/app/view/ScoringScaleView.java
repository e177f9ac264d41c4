/*
 * Draws a score gauge around the view's centre: an outer solid arc, an inner dashed arc, a fan of
 * up to 15 colored ticks, and a pointer whose angle and hub color come from score over maxScore.
 * onDraw moves the origin to the centre, then calls four drawing steps in a fixed order that share
 * one chain of canvas saves and restores. Sizes derive from radius, which onSizeChanged sets. At
 * construction a ValueAnimator grows scaleSweep from 0 to 220 degrees over 1500 ms, so the ticks
 * fan out. The setters only change score or paints and post a redraw.
 */
package cn.pribetra.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import app.attrs.StyleableIds;

import cn.pribetra.app.R;

/**
 * 评分刻度盘视图
 */
public class ScoringScaleView extends View {
 
    /**
     * Set in onSizeChanged; onDraw halves it to find the centre.
     */
    private int viewWidth;
 
    private int viewHeight;
    /**
     * 画笔
     */
    private Paint mArcPaint, mCPaint,
            mScalePaint, mCenterPaint, mCenterCorePaint, pointerPaint;
 
    private int mScaleColor;
 
    /**
     * score over maxScore gives the pointer ratio and hub color; any maxScore at or below zero is
     * replaced by 100 wherever it is set or read.
     */
    private int score = 0;
    private int maxScore = 100;
 
    /**
     * 外层圆弧起始角度
     */
    private float arcStartAngle = 180 - 25;
    /**
     * 虚线圆弧起始角度
     */
    private float dashStartAngle = 180 - 20;//要大于外层圆弧
 
    /**
     * 刻度起始角度
     */
    private int scaleStartAngle = 180 - 15;
 
    /**
     * 外层圆弧绘制角度
     */
    private float arcSweep = 230;
    /**
     * 虚线圆弧绘制角度
     */
    private float dashSweep = 220;
    /**
     * 刻度绘制角度
     */
    private int scaleSweep = 210;
 
 
    /**
     * One color per tick, indexed by tick angle divided by 15; the fan holds at most 15 ticks, so
     * indexes stay within 0 to 14.
     */
    private int[] scaleColors = new int[15];//颜色组
 
    /**
     * 大圆半径
     */
    private float radius = 0;
 
    /**
     * 刻度数量
     */
    private int scaleCount = 14;
    /**
     * 刻度偏移距离
     */
    private float tickOffset = dpToPx(10);
 
    private float padding = dpToPx(6);
 
 
    /**
     * 刻度之间的角度
     */
    private float tickAngle = scaleSweep / (float) scaleCount;
 
 
    /**
     * Field initializers, including the dp conversions, run before this body. initPaints also
     * starts the sweep animation, so it begins as soon as the view is built. Attribute index 0
     * supplies the outer arc color.
     */
    public ScoringScaleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray styles = context.obtainStyledAttributes(attrs, StyleableIds.SCORING_SCALE_VIEW);
        int headColor = styles.getColor(0, context.getResources().getColor(R.color.legacy_main_theme));
        initPaints(headColor);
 
    }
 
    /**
     * Uses the system display metrics rather than this view's context and truncates, e.g. 10 dp at
     * density 2.75 gives 27.
     */
    private int dpToPx(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, Resources.getSystem().getDisplayMetrics());
    }
 
    private float dpToPxFloat(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, Resources.getSystem().getDisplayMetrics());
    }
 
 
    /**
     * Canvas angles run clockwise from three o'clock, so 155 plus half of 230 is 270, centring
     * this arc on twelve o'clock; the dashed (160 + 110) and tick (165 + 105) fans centre there
     * too. This opens the save that drawDashArc restores. The arc's radius is radius/2, e.g. 90 px
     * in a 200 px square where radius is 180.
     */
    private void drawOuterArc(Canvas canvas) {
        canvas.save();
        mArcPaint.setStyle(Paint.Style.STROKE);
        RectF arcRect = new RectF(-radius / 2, -radius / 2, radius / 2, radius / 2);
        canvas.drawArc(arcRect, arcStartAngle, arcSweep, false, mArcPaint);
    }
 
    /**
     * Restores the outer arc's save and opens the one drawScaleTicks restores. The dashed ring has
     * radius radius/4, 45 px in the 200 px example, drawn as 20 px dashes with 6 px gaps.
     */
    private void drawDashArc(Canvas canvas) {
        canvas.restore();
        canvas.save();
        DashPathEffect dashPath = new DashPathEffect(new float[]{20, 6}, 1);
        mCPaint.setPathEffect(dashPath);
        RectF cRectF = new RectF(-radius / 4, -radius / 4, radius / 4, radius / 4);
        canvas.drawArc(cRectF, dashStartAngle, dashSweep, false, mCPaint);
    }
 
    /**
     * The line endpoints are computed once at the start angle; each rotate by tickAngle (15
     * degrees) turns the canvas so the same line lands on the next tick. The rotations pile up in
     * the save opened here until drawPointer restores it.
     */
    private void drawScaleTicks(Canvas canvas) {
        canvas.restore();
        canvas.save();
        //开始角度转弧度
        float start = (float) Math.toRadians(scaleStartAngle);
        float[] px1py1 = new float[2];
        float[] px2py2 = new float[2];
        //刻度大圆坐标
        px1py1[0] = (float) (Math.cos(start) * radius / 3.0);
        px1py1[1] = (float) (Math.sin(start) * radius / 3.0);
        //刻度开始坐标
        px2py2[0] = (float) (Math.cos(start) * (radius / 3 + tickOffset));
        px2py2[1] = (float) (Math.sin(start) * (radius / 3 + tickOffset));
        //每次刻度递增
        int colorPos = 0;
 
        // tickAngle stays 15 while scaleSweep animates, so ticks appear as the sweep passes each
        // multiple of 15. At 100 degrees i runs from 0 to 90, drawing 7 ticks; at the final 220 it
        // stops at 210, drawing 15.
        for (float i = 0; i <= scaleSweep; i += tickAngle) {
            if (i == 0) {
                mScalePaint.setColor(scaleColors[0]);
            } else {
                // Tick angles 15 to 210 map to colors 1 to 14.
                colorPos = (int) (i / 15);
                mScalePaint.setColor(scaleColors[colorPos]);
            }
 
            canvas.drawLine(px2py2[0], px2py2[1], px1py1[0], px1py1[1], mScalePaint);
            canvas.rotate(tickAngle);
        }
    }
 
 
    /**
     * Ends the chain: restores the rotated tick state, saves, and restores again at the end,
     * leaving four saves matched by four restores across the drawing steps.
     */
    private void drawPointer(Canvas canvas) {
        canvas.restore();
        canvas.save();
 
        if (this.maxScore <= 0) {
            this.maxScore = 100;
        }
 
        float ratio = (float) this.score / this.maxScore;
        if (ratio < 0f) {
            ratio = 0f;
        }
        if (ratio > 1f) {
            ratio = 1f;
        }
 
        //指针角度：从刻度起点按比例扫过210度
        float start = (float) Math.toRadians(ratio * 210f + scaleStartAngle);
        // Stops 3 dp short of the dashed ring, whose radius is radius/4.
        float len = radius / 4 - dpToPxFloat(3f);
        float cx = (float) (Math.cos(start) * len);
        float cy = (float) (Math.sin(start) * len);
 
        canvas.drawLine(0, 0, cx, cy, pointerPaint);
 
        mCenterPaint.setColor(getScoreColor());
        //绘制中心点
        canvas.drawCircle(0, 0, dpToPxFloat(5f), mCenterPaint);
        //绘制中心点中心的点
        canvas.drawCircle(0, 0, dpToPxFloat(2f), mCenterCorePaint);
        canvas.restore();
    }
 
    /**
     * 初始化画笔
     *
     * @param headColor 外层圆弧颜色
     */
    private void initPaints(int headColor) {
        //外层画笔
        mArcPaint = new Paint();
        mArcPaint.setColor(headColor);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStrokeWidth(dpToPx(5));
 
        //虚线画笔
        mCPaint = new Paint();
        mCPaint.setColor(getResources().getColor(R.color.color_score_scale_dash));
        mCPaint.setStyle(Paint.Style.STROKE);
        mCPaint.setAntiAlias(true);
        mCPaint.setStrokeWidth(dpToPx(2));
 
 
        //颜色组
        int[] coloues = scaleColors;
        coloues[0] = getResources().getColor(R.color.legacy_new_price);
        coloues[1] = getResources().getColor(R.color.color_ed55);
        coloues[2] = getResources().getColor(R.color.color_ed6a);
        coloues[3] = getResources().getColor(R.color.color_ed80);
        coloues[4] = getResources().getColor(R.color.color_f67c);
        coloues[5] = getResources().getColor(R.color.color_f6a3);
        coloues[6] = getResources().getColor(R.color.color_f6bf);
        coloues[7] = getResources().getColor(R.color.color_f3c0);
        coloues[8] = getResources().getColor(R.color.color_f0ed);
        coloues[9] = getResources().getColor(R.color.color_c2f0);
        coloues[10] = getResources().getColor(R.color.color_61f0);
        coloues[11] = getResources().getColor(R.color.color_1afa);
        coloues[12] = getResources().getColor(R.color.color_0af9);
        coloues[13] = getResources().getColor(R.color.color_0af0);
        coloues[14] = getResources().getColor(R.color.color_1cc0);
 
        //刻度画笔
        mScalePaint = new Paint();
        //长条形效果
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setStrokeCap(Paint.Cap.ROUND);
        mScalePaint.setAntiAlias(true);
        mScalePaint.setStrokeWidth(dpToPx(6));
 
        //中间的指针
        pointerPaint = new Paint();
        pointerPaint.setColor(getResources().getColor(R.color.color_score_pointer));
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setAntiAlias(true);
        pointerPaint.setStrokeWidth(dpToPxFloat(2.5f));
 
        //中心圆点画笔
        mCenterPaint = new Paint();
        mCenterPaint.setStyle(Paint.Style.FILL);
        mCenterPaint.setAntiAlias(true);
 
        //中心小圆点
        mCenterCorePaint = new Paint();
        mCenterCorePaint.setColor(getResources().getColor(R.color.color_bg));
        mCenterCorePaint.setStyle(Paint.Style.FILL);
        mCenterCorePaint.setAntiAlias(true);
 
        startAnimation();
    }
 
    //设置扫描角度
    private void updateSweep(ValueAnimator va) {
        // The cast truncates the animated float, e.g. 104.7 becomes 104.
        scaleSweep = (int) ((Float) va.getAnimatedValue() + 0f);
        //重绘view
        invalidate();
    }
 
    /**
     * end() jumps to the final value of 220 and notifies the update listener, so scaleSweep
     * finishes at the full sweep.
     */
    private static void cancelAnimator(ValueAnimator va) {
        //结束动画，停在最终扫描角度
        va.end();
    }
 
    //测量view大小
    private int measureSize(int measureSpec) {
        int result = 0;
        //从父view中获得测量模式
        int specMode = MeasureSpec.getMode(measureSpec);
        //从父view中获得测量大小
        int specSize = MeasureSpec.getSize(measureSpec);
 
        // EXACTLY takes the given size; otherwise 200 dp is used, capped by an AT_MOST size, so
        // AT_MOST 300 px at density 2 gives 300 and UNSPECIFIED gives 400.
        if (specMode == MeasureSpec.EXACTLY) {//如果是精确取值
            result = specSize;
        } else {
            //默认200
            result = dpToPx(200);
 
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
 
    public int getScoreColor() {
        if (this.maxScore <= 0) {
            this.maxScore = 100;
        }
        float ratio = (float) this.score / this.maxScore;
        // Scores 39, 40 and 70 out of 100 fall in the low, mid and success bands respectively.
        if (ratio < 0.4f) {
            return getResources().getColor(R.color.color_score_low);
        }
        if (ratio < 0.7f) {
            return getResources().getColor(R.color.color_score_mid);
        }
        return getResources().getColor(R.color.color_score_success);
    }
 
    public void setScore(int score) {
        setScoreWithMax(score, 100);
    }
 
    /**
     * postInvalidate lets this be called from a non-UI thread.
     */
    public void setScoreWithMax(int score, int maxScore) {
        this.score = score;
        if (maxScore <= 0) {
            maxScore = 100;
        }
        this.maxScore = maxScore;
        //重绘
        postInvalidate();
    }
 
    /**
     * head colors the outer arc and tick colors the dashed arc; the tick colors themselves stay
     * unchanged.
     */
    public void setColors(int head, int tick) {
        mArcPaint.setColor(head);
        mCPaint.setColor(tick);
        postInvalidate();
    }
 
    /**
     * 设置动画
     */
    public void startAnimation() {
        //属性动画
        ValueAnimator va = ValueAnimator.ofFloat(0f, 360 - 140);
        //执行时间
        va.setDuration(1500);
        //设置循环次数
        va.setRepeatCount(ValueAnimator.INFINITE);
        //更新属性
        va.addUpdateListener(valueAnimator -> {
            //设置扫描角度
            updateSweep(valueAnimator);
        });
        // Repeats without end; the handler below ends it at the full sweep after 1500 ms, the length of one
        // cycle.
        va.start();
 
        // The no-argument Handler posts to the looper of the thread that builds the view, so that
        // thread must have one.
        new Handler().postDelayed(() -> {
            //结束动画
            cancelAnimator(va);
        }, 1500);
    }
 
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //重新定位原点
        canvas.translate(viewWidth / 2, viewHeight / 2);
        //绘制外层圆弧
        drawOuterArc(canvas);
        //绘制虚线圆弧
        drawDashArc(canvas);
        //绘制刻度
        drawScaleTicks(canvas);
        //绘制指针
        drawPointer(canvas);
    }
 
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs the default measuring, whose result the setMeasuredDimension call below replaces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureSize(widthMeasureSpec);
        int height = measureSize(heightMeasureSpec);
 
        setMeasuredDimension(width, height);
    }
 
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // 0.9 of the smaller side; the drawing steps use half, a quarter and a third of it, so the
        // whole gauge scales with the view.
        radius = (float) (Math.min(w, h) * 0.9);
    }
 
 
    /**
     * 设置外层圆弧颜色，虚线恢复默认颜色
     *
     * @param color int
     */
    public void setDashColor(int color) {
        mArcPaint.setColor(color);
        mCPaint.setColor(getResources().getColor(R.color.color_score_scale_dash));
        postInvalidate();
 
    }
 
    /**
     * 设置虚线颜色值
     *
     * @param color int
     */
    public void setGaugeInnerDashColor(int color) {
        mCPaint.setColor(color);
        postInvalidate();
    }
 
    /**
     * 设置非虚线颜色值
     *
     * @param color int
     */
    public void setGaugeOuterArcColor(int color) {
        mArcPaint.setColor(color);
        postInvalidate();
    }
}
