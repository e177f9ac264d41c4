/*
 * Plots up to seven ChartPoint values as a smooth curve with a gradient fill beneath it, plus
 * percentage labels down the left edge. onLayout caches the view size and axis positions when the
 * layout changes. Each onDraw then rebuilds pixel coordinates from dataItems in getPoints, writes
 * them back into each ChartPoint, and draws the axis path, the curve with its fill, and the labels
 * in that order. setData and setYValues both replace the shared dataItems list, and only
 * setYValues widens the minValue/maxValue range that getPoints scales against.
 */
package cn.pribetra.app.system.activity.learn.curveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.LogUtils;

import chart.ChartPoint;

import java.util.ArrayList;
import java.util.List;

public class CustomCurveView extends View {
    private Paint axisPaint;//坐标轴画笔
    private Paint curvePaint;//曲线画笔
    private Paint highlightPaint;//高亮点画笔
    private Paint pointPaint;
    private Paint labelPaint;
    private Paint gridPaint;
    private Paint fillPaint;
    private Paint titlePaint;

    private int viewWidth;
    private int viewHeight;

    private int axisX;  // Y轴位置
    private int axisY;  // X轴位置
    private int startX, endX, plotTop;  // 绘图区域坐标

    //几个阶段
    private int[] percentLevels = {0, 20, 40, 60, 80, 100};

    /**
     * Replaced by reference in setData and setYValues, so it is the caller's list, and getPoints
     * writes x/y back into its first seven items.
     */
    private List<ChartPoint> dataItems =new ArrayList<>() ;
    //每个点之间的间隔
    private int stepX = 100;
    // 坐标轴之间的间隔
    private int gridSpacing = 80;
    //间距
    private int spacing = 20;
    /**
     * Field initializers run after the View super constructor, so dp2px and sp2px can already read
     * display metrics through getContext().
     */
    private int leftMargin =dp2px(50);
    private int bottomMargin=dp2px(30);
    private int bottomPadding=10;
    private int pointRadius =dp2px(6);
    private int labelTextSize =sp2px(12);
    private int topMargin =dp2px(10);
    private Context context;
    private int gridCount = 6;

    /**
     * Subtracted from axisX and from every point's y, so a positive value shifts the axis left and
     * the curve up.
     */
    private int offsetX =0;

    /**
     * The value range mapped onto the plot height; setYValues can only widen it, never narrow it.
     */
    private float minValue = 0;
    private float maxValue = 100;
    private int tickCount = 7;
    private int labelCount = 5;
    private int backgroundColor = 0x00000000;

    private List<PointF> points = new ArrayList<>(); // 数据点坐标
    // 用于存储每个数据点用于绘制曲线的点
    private List<PointF> curvePoints = new ArrayList<>();
    private List<PointF> extraPoints = new ArrayList<>();

    private int lineCount = 4;

    public CustomCurveView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CustomCurveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        initPaints();
    }

    /**
     * Joins neighbouring points with cubic Béziers whose two control points share the horizontal
     * midpoint, one at each endpoint's height, giving an S-shaped step. For example, (0,200) to
     * (100,120) uses controls (50,200) and (50,120). The fill path follows the same segments and
     * is painted after the stroke.
     */
    private void drawCurve(Canvas canvas) {
        if (curvePoints.size()<1){
            return;
        }
        PointF startPoint = new PointF();
        PointF endPoint = new PointF();
        Path path=new Path();
        curvePaint.setColor(context.getResources().getColor(R.color.legacy_main_theme));
        Path fillPath = new Path();
        Paint shadowPaint = new Paint();

        path.moveTo(curvePoints.get(0).x, curvePoints.get(0).y);
        // getPoints adds at most seven points, so after this step numberOfPoints equals
        // curvePoints.size().
        int numberOfPoints = 7;
        if (curvePoints.size()> numberOfPoints){

        }else {
            numberOfPoints = curvePoints.size();
        }
        for (int i = 0; i < numberOfPoints; i++) {
            PointF point;
            PointF point2;
            point = curvePoints.get(i);

            // On the last point there is no neighbour, so point2 is the point itself and the final
            // cubicTo is zero-length.
            if (i + 1 < curvePoints.size()) {
                point2 = curvePoints.get(i + 1);
            } else {
                point2 = curvePoints.get(i);
            }

            float controlX = (point.x + point2.x) / 2f;
            float controlY1 = point.y;
            float controlY2 = point2.y;

            startPoint = new PointF();
            endPoint = new PointF();
            startPoint.y = controlY1;
            startPoint.x = controlX;
            endPoint.y = controlY2;
            endPoint.x = controlX;

            // The fill outline starts at the bottom edge of the view under the first point and
            // rises to it before following the curve.
            if (i == 0) {
                // 填充形成的路径
                fillPath.moveTo(point.x, getHeight());
                fillPath.lineTo(point.x, point.y);
            } else if (i == curvePoints.size() - 1) {
                fillPath.lineTo(point.x, getHeight());
                fillPath.lineTo(point2.x, getHeight());
                fillPath.close();
            }
            path.cubicTo(startPoint.x, startPoint.y, endPoint.x, endPoint.y, point2.x, point2.y);
            fillPath.cubicTo(startPoint.x, startPoint.y, endPoint.x, endPoint.y, point2.x, point2.y);
            canvas.drawPath(path,curvePaint);
            LogUtils.logVerbose("学习报告曲线","第"+i+"个点，" + "坐标："+point.x + " - " + point.y+"，下一个坐标: " + point2.x + " - " + point2.y);
        }

        // 设置渐变
        Shader shader = new LinearGradient(0, 0, 0, getHeight(),
                context.getResources().getColor(R.color.legacy_main_theme), 0x00000000, Shader.TileMode.CLAMP);
        shadowPaint.setShader(shader);

        canvas.drawPath(fillPath, shadowPaint);
    }

    private void drawAxis(Canvas canvas) {
        Path path = new Path();
        path.moveTo(axisX, axisY);
        canvas.drawPath(path,axisPaint);
    }

    /**
     * Labels sit at x = 0 with baselines gridSpacing apart, measured up from viewHeight. With
     * gridSpacing 80 and gridCount 6, "0" is at viewHeight, "20%"–"80%" are 80 to 320 px above it,
     * and "100%" is at viewHeight−400.
     */
    private void drawLabels(Canvas canvas) {
        Path path = new Path();
        path.moveTo(axisX, axisY);
        // 绘制刻度标签
        for (int i = 0; i < gridCount; i++) {
            if (i==0){
                canvas.drawText("0", 0, viewHeight-gridSpacing * i, labelPaint);
            }else if (i!=gridCount-1){
                // Indices 1 to gridCount−2 read percentLevels, so gridCount must not exceed its
                // length of six.
                canvas.drawText(percentLevels[i] + "%",  0, viewHeight-gridSpacing * i, labelPaint);
            }else {
                // The top row also gets a "90%" label half a step below "100%", at viewHeight−360
                // with the default values.
                canvas.drawText("90%", 0, viewHeight-gridSpacing * i+gridSpacing/2, labelPaint);
                canvas.drawText("100%",  0, viewHeight-gridSpacing * i, labelPaint);
            }
        }
        int halfOffset = offsetX / 2;
        canvas.drawPath(path,axisPaint);

    }


    /**
     * 初始化画笔
     */
    private void initPaints() {
        // 初始化坐标轴画笔
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStyle(Paint.Style.STROKE);

        // 初始化曲线画笔
        curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        curvePaint.setStrokeWidth(3);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setAntiAlias(true);
        curvePaint.setDither(true);
        //点画笔
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(Color.WHITE);
        pointPaint.setStyle(Paint.Style.FILL);

        // 初始化高亮点画笔
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.RED);
        highlightPaint.setStrokeWidth(5);
        highlightPaint.setStyle(Paint.Style.STROKE);
        //文字画笔
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(context.getResources().getColor(R.color.color_text_aux));
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setStrokeWidth(0);
        //网格
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(3);

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(ContextCompat.getColor(context,R.color.c_000000));
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setTextSize(16);


    }

    /**
     * 获取曲线的点坐标
     */
    private void getPoints(){
        //一共有6条坐标轴，七个坐标点显示
        stepX = viewWidth/6;
        points.clear();
        curvePoints.clear();
        //每单位数值对应的像素高度
        float normalizedValue = ((gridCount-1)*gridSpacing)/(maxValue-minValue);
        // Only the first seven items are plotted; extra items get no coordinates.
        for ( int i=0;i< (Math.min(dataItems.size(), 7));i++) {
            ChartPoint item = dataItems.get(i);
            float value = item.getValue();
            int x = 0+stepX * i;
            int y = (int) (viewHeight-0-offsetX - value*normalizedValue +minValue*normalizedValue-5);
            item.setX(x);
            item.setY(y);
            points.add(new PointF(x, y));
            curvePoints.add(new PointF(x, y));
        }
    }
    /**
     * dp2px
     */
    public int dp2px(int dp) {
        // The +0.5 rounds to the nearest pixel: 50dp at density 2.75 is 137.5, which becomes 138.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }
    /**
     * sp2px
     */
    public int sp2px(int spValue) {
        final float fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Points are recomputed on every draw, so new data or a new size from onLayout applies
        // without any extra call. Labels are drawn last, on top of the curve.
        getPoints();
        drawAxis(canvas);
        drawCurve(canvas);
        drawLabels(canvas);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Sizes and axis positions are cached only when the bounds change; endX uses the stepX
        // left by the last getPoints call, which is 100 before the first draw.
        if (changed) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            // axisX 和 axisY是坐标轴相对于整个View的左下角的坐标
            // X轴坐标应该从leftMargin开始
            axisX =leftMargin- offsetX;
            // X轴位于底部，向上留出 bottomPadding
            axisY = viewHeight-bottomPadding;
            //Y轴坐标原点
            startX = leftMargin;
            // 绘图区域右侧剩余宽度
            endX =(viewWidth - axisX)-(dataItems.size()-1)*stepX-offsetX;
            plotTop=startX;
            setBackgroundColor(backgroundColor);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Does not touch minValue/maxValue, so values outside 0–100 are scaled with the current range.
     */
    public void setData(List<ChartPoint> data) {
        // 设置数据并重新绘制视图
        this.dataItems = data;
        // 初始化画笔
        initPaints();
        invalidate(); // 重绘视图
    }

    /**
     * Widens the range to include every value but does not invalidate. A value of 120 raises
     * maxValue to 120, making normalizedValue 400/120 ≈ 3.33 pixels per unit on the next draw.
     */
    public void setYValues(List<ChartPoint> lineInfos){
        this.dataItems=lineInfos;
        for (int i=0;i<lineInfos.size();i++){
            ChartPoint lineInfo = lineInfos.get(i);
            float yValue=lineInfo.getValue();
            if (yValue>maxValue){
                maxValue=yValue;
            }
            if (yValue<minValue){
                minValue=yValue;
            }
        }
    }
}
