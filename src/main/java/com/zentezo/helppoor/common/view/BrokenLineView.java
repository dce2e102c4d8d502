/*
 * Custom View that draws a line chart. It shows a vertical and a horizontal axis, horizontal grid
 * rows labelled from the y labels, and one dot per data value joined by segments, with x labels
 * along the bottom. On every frame onDraw first recomputes the origin and step sizes from the
 * current size through init, then draws the axes, the grid and the data in that order. calY maps
 * data values to pixels, reading the first two y labels as numbers.
 */
package com.zentezo.helppoor.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import elmero.util.UIUtil;

//定制的图表分析View
public class BrokenLineView extends View {

    private Context mContext;

    private String[] mXlabel;

    private String[] mYlabel;

    private String Title;

    /**
     * Read by index alongside mXlabel in drawData, so it needs at least as many entries as the x
     * labels that get drawn.
     */
    int[] mData;

    private int Margin = 60;

    private int Xpoint;

    private int Ypoint;

    private int Xscale = 20;

    private int Yscale = 20;

    private int ySpace = 14;  //每隔多少像素画一份

    private Path path;

    private  int left = 50 ;

    private Paint framPanint,xyLinePaint,brokenLinePaint,linePaint;

    private Bitmap bitmap_point;
    /**
     * Empty label and data arrays make onMeasure report zero height, and every drawing loop then
     * runs no iterations.
     */
    public BrokenLineView(Context context) {
        super(context);

        mContext=context;
        mXlabel = new String[0];
        mYlabel = new String[0];
        mData = new int[0];

        }
    public BrokenLineView(Context cxt, String[] xlabel, String[] ylabel, String title, int[] data) {
        super(cxt);
        mContext=cxt;
        mXlabel = xlabel;
        mYlabel = ylabel;
        Title = title;
        mData=data;
    }
    /**
     * The origin is (Margin, height - Margin), and the steps split the inner area evenly. For
     * example, width 600, Margin 60 and 5 x labels give Xscale 480 / 4 = 120. A label array with
     * exactly one entry makes a divisor zero, and the integer division throws.
     */
    public void init(){

        Xpoint = Margin;
        Ypoint = getHeight() - Margin;
        Xscale = (getWidth() - Margin * 2) / (mXlabel.length-1);
        Yscale = (getHeight() - Margin * 2) / (mYlabel.length-1);

        framPanint = new Paint();
        framPanint.setAntiAlias(true);
        framPanint.setStrokeWidth(2);

        Shader mShader= new LinearGradient(Xpoint,Ypoint,Xpoint,Margin,new int[] {Color.argb(100,0,255,255),
                Color.argb(45,0,255,255),
                Color.argb(10,0,255,255)}, null, Shader.TileMode.CLAMP);
        framPanint.setShader(mShader);

        path = new Path();

        xyLinePaint = new Paint();
        xyLinePaint.setStyle(Paint.Style.FILL);
        xyLinePaint.setAntiAlias(true);
        xyLinePaint.setColor(Color.parseColor("#969696"));
        xyLinePaint.setStrokeWidth(2);
        xyLinePaint.setTextSize(UIUtil.dip2px(mContext, 10));

        brokenLinePaint = new Paint();
        brokenLinePaint.setStyle(Paint.Style.STROKE);
        brokenLinePaint.setAntiAlias(true);
        brokenLinePaint.setColor(Color.parseColor("#01ca62"));
        brokenLinePaint.setStrokeWidth(4);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.parseColor("#01ca62"));
        linePaint.setStrokeWidth(1);

    }

    public void setMargin(int margin) {
        Margin = margin;
    }

    public int getMargin() {
        return Margin;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // Runs on each frame so that the axes and scales follow the latest width and height.
        init();
        drawXLine(canvas, linePaint);
        drawYLine(canvas, linePaint);
        drawTable(canvas, linePaint);
        drawData(canvas, brokenLinePaint);

    }

    /**
     * Row i sits Yscale * i above the baseline and carries mYlabel[i]. Index 0 gets no grid line
     * and no text.
     */
    private void drawTable(Canvas c, Paint p) {

        Path path = new Path();
        // Rows go up from index 1 while they stay at or below the top margin and have a label in
        // mYlabel. The path keeps every earlier line, so each drawPath repaints them too.
        for(int i = 1;Ypoint-Yscale*i>=Margin&&i < mYlabel.length;i++){ //换行
            int startX = Xpoint;
            int startY = Ypoint-Yscale*i;
            int stopX  = Xpoint + Xscale*(mXlabel.length-1);
            path.moveTo(startX,startY);
            path.lineTo(stopX, startY);
            p.setStrokeWidth(1);
            c.drawPath(path, p);
            p.setTextSize(Margin/3);
            c.drawText(mYlabel[i], (float) (Margin/4-12), (float)(Margin/4+startY),xyLinePaint);//画线底部字体
        }
    }
    /**
     * Draws the vertical axis: init sets Xpoint to Margin, so both ends share one x and the line
     * runs from the baseline up to the top margin. It also sets the color of linePaint, which the
     * later drawing steps use.
     */
    private void drawXLine(Canvas canvas, Paint p) {
        p.setColor(Color.parseColor("#01ca62"));
        p.setStrokeWidth(2);
        canvas.drawLine(Xpoint, Ypoint, Margin, Margin, p);
    }

    /**
     * Draws the horizontal baseline from the origin to the right margin.
     */
    private void drawYLine(Canvas canvas, Paint p) {
        p.setStrokeWidth(2);
        canvas.drawLine(Xpoint, Ypoint, getWidth() - Margin, Ypoint, p);
    }

    /**
     * The loop starts at index 1, so mXlabel[0] and mData[0] are never drawn. Each drawn point
     * after the first is joined to the one before it. The loop stops when the labels run out or
     * when Xscale * i passes width - Margin. Each x label is shifted left by Margin / 4 plus left.
     */
    private void drawData(Canvas canvas, Paint p) {
        int width=getWidth();
        for(int i=1;Xscale*i<=getWidth()-Margin&&i < mXlabel.length;i++){
            int startX = Xpoint + Xscale*i;
            canvas.drawText(mXlabel[i],startX-Margin/4-left, getHeight()-(float) (Margin/4),xyLinePaint);//底部字体
            canvas.drawCircle(startX, calY(mData[i]), 6, p);//数据点
            if(i!=1){
                canvas.drawLine(Xpoint+Xscale*(i-1),calY(mData[i-1]), startX,calY(mData[i]), p);
            }
        }

    }

    private int calY(int y) {
        //按Y轴前两个刻度的差值换算数据点的纵坐标
        int i=0;
        try{
            int y0=Integer.parseInt(mYlabel[0]);
            int y1=Integer.parseInt(mYlabel[1]);
            int i1=Ypoint;
            // Example: labels "0" and "10", Yscale 40, Ypoint 300 and y 30 give 30 * 40 / 10 =
            // 120, so the point lands at 300 - 120 = 180.
            i=(y-y0)*Yscale/(y1-y0);
            i=i1-i;
        }
        catch (Exception e){

        }
        // Non-numeric labels, fewer than two y labels, or equal first two labels all end in the
        // catch and return 0, the top edge of the view.
        return i;
    }


    /**
     * Example: six y labels give a height of six times 14dp in pixels, and the parent's height
     * spec is ignored.
     */
    @Override
    //宽度取父布局给定值，高度按Y轴刻度数计算
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = UIUtil.dip2px(mContext, ySpace)*mYlabel.length;
        setMeasuredDimension(maxWidth, maxHeight);
    }
}
