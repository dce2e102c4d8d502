/*
 * Custom View that shows a centered image, a title line below it and an optional rounded, outlined
 * button near the bottom, all configured from styled XML attributes. The constructor reads the
 * attributes, then initVar builds the paints and measures the title. onMeasure stores the final
 * size in mWidth and mHeight, which onDraw uses to place everything. onDraw also fills
 * mButtonRect, and onTouchEvent hit-tests it to report a click to the ButtonListener when a touch
 * ends on the shown button.
 */
package com.zentezo.helppoor.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.zentezo.helppoor.R;

public class ErrorView extends View {
    private String mTitleText;
    private Paint mTextPaint;
    private Paint mLinePaint;
    private float mTextSize;
    private Bitmap mImage;
    private Rect mTextBound;//字体所占区域
    private Rect mButtontextBound;
    private Rect mButtonRect;
    private int mWidth, mHeight;//控件的宽和高
    private boolean mShowButton;//是否显示按钮
    private int mTextColor;//标题字体颜色
    private int mButtonColor;//按钮边框的颜色
    private int mButtonWidth;//按钮宽度
    private int mButtonHeight;//按钮高度
    private String mButtonText;//按钮文字
    private int mButtonTextSize;//按钮文字大小
    private Rect rect;
    private Rect imageRect;
    private boolean isPress;//是否点击按钮
    public ErrorView(Context context,AttributeSet attributeSet){
        this(context,attributeSet,0);
    }

    public ErrorView(Context context){
        this(context,null);
    }

    /**
     * The image attribute must be present because measuring and drawing read the size of mImage.
     * The button text must be present whenever the button is shown.
     */
    public ErrorView(Context context,AttributeSet attributeSet,int defStyleAttr){
        super(context,attributeSet,defStyleAttr);

        TypedArray ta=context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.errorViewStyle,defStyleAttr,0);
        int n=ta.getIndexCount();
        // ta.getIndex returns a position within R.styleable.errorViewStyle, so each case number
        // means whatever attribute is declared at that position. The loop visits only attributes
        // set in XML, so missing ones keep Java defaults of 0, false or null rather than the
        // fallback sizes below.
        for(int i=0;i<n;i++){
            int attr=ta.getIndex(i);
            switch (attr){
                case 0:
                    mImage= BitmapFactory.decodeResource(getResources(),ta.getResourceId(attr,0));
                    break;
                case 1:
                    mTitleText=ta.getString(attr);
                    break;
                case 2:
                    mTextSize=ta.getDimensionPixelSize(attr,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,24,getResources().getDisplayMetrics()));
                    break;
                case 3:
                    mTextColor=ta.getColor(attr,0xff000000);
                    break;
                case 4:
                    mShowButton=ta.getBoolean(attr,false);
                    break;
                case 5:
                    mButtonColor=ta.getColor(attr,R.color.btn_green_border);
                    break;
                case 6:
                    mButtonWidth=ta.getDimensionPixelSize(attr,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,130,getResources().getDisplayMetrics()));
                    break;
                case 7:
                    mButtonHeight=ta.getDimensionPixelSize(attr,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,35,getResources().getDisplayMetrics()));
                    break;
                case 8:
                    mButtonText=ta.getString(attr);
                    break;
                case 9:
                    mButtonTextSize=ta.getDimensionPixelSize(attr,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,24,getResources().getDisplayMetrics()));
                    break;
            }
        }
        ta.recycle();
        // initVar measures mTitleText (an empty title when the attribute is missing), so the size
        // and color attributes must already be read.
        initVar();
    }

    /**
     * Builds a stroke paint in the button color and a text paint with the title color and size. It
     * then caches the title bounds that onMeasure and onDraw read.
     */
    private void initVar(){
        mLinePaint=new Paint();
        mLinePaint.setAntiAlias(true);//设置抗锯齿
        mLinePaint.setColor(mButtonColor);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2);
        mTextPaint=new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextBound=new Rect();
        if(mTitleText==null){
            mTitleText="";
        }
        mTextPaint.getTextBounds(mTitleText,0,mTitleText.length(),mTextBound);
        rect=new Rect();
        mButtonRect=new Rect();
        mButtontextBound=new Rect();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        int widthSzie=MeasureSpec.getSize(widthMeasureSpec);
        int heightSize=MeasureSpec.getSize(heightMeasureSpec);
        int widthMode=MeasureSpec.getMode(widthMeasureSpec);
        int heightMode=MeasureSpec.getMode(heightMeasureSpec);
        // An EXACTLY spec is used as given. Otherwise the width is the wider of image and title
        // plus horizontal padding, capped by the spec size under AT_MOST, then scaled by 1.2. For
        // example, a 200px image and a 300px title under AT_MOST 1000 give min(300, 1000) * 1.2 =
        // 360.
        if(widthMode==MeasureSpec.EXACTLY){
            mWidth= widthSzie;
        }
        else {
            int imgWidth=getPaddingLeft()+getPaddingRight()+mImage.getWidth();
            int textWidth=getPaddingLeft()+getPaddingRight()+mTextBound.width();
            if(widthMode==MeasureSpec.AT_MOST){
                int deisre=Math.max(imgWidth,textWidth);
                mWidth=(int)(Math.min(deisre,widthSzie)*1.2);
            }else{
                mWidth=(int)(Math.max(imgWidth,textWidth)*1.2);
            }
        }
        // The height stacks the image, three title heights and, when the button shows, two button
        // heights. For example, image 200, title 30 and button 100 give 200 + 90 + 200 = 490,
        // capped by the spec size under AT_MOST.
        if(heightMode==MeasureSpec.EXACTLY){
            mHeight=heightSize;
        }else {
            int desire;
            if(mShowButton){
                desire=getPaddingTop()+getPaddingBottom()+mImage.getHeight()+mTextBound.height()*3+mButtonHeight*2;
            }else {
                desire=getPaddingTop()+getPaddingBottom()+mImage.getHeight()+mTextBound.height()*3;
            }
            if(heightMode==MeasureSpec.AT_MOST){
                mHeight=Math.min(desire,heightSize);
            }else{
                mHeight=desire;
            }
        }
        setMeasuredDimension(mWidth,mHeight);
    }
    @Override
    protected void onDraw(Canvas canvas){
        // rect is the padded content box. The image keeps its own pixel size, sits at the top and
        // is centered horizontally within rect.
        rect.left=getPaddingLeft();
        rect.right=mWidth-getPaddingRight();
        rect.top=getPaddingTop();
        rect.bottom=mHeight-getPaddingBottom();
        imageRect=new Rect(rect);
        imageRect.bottom=rect.top+mImage.getHeight();
        imageRect.left=rect.left+(rect.width()-mImage.getWidth())/2;
        imageRect.right=imageRect.left+mImage.getWidth();
        //绘制图片标题
        if(mTextBound.width()>mWidth){
            TextPaint paint=new TextPaint(mTextPaint);
            String msg= TextUtils.ellipsize(mTitleText,paint,(float)mWidth-getPaddingLeft()-getPaddingRight(), TextUtils.TruncateAt.END).toString();
            canvas.drawText(msg,getPaddingLeft(),imageRect.bottom+mTextSize*2.2f,mTextPaint);
        }else{
            canvas.drawText(mTitleText,mWidth/2-mTextBound.width()*1.0f/2,imageRect.bottom+mTextSize*2.2f,mTextPaint);
        }
        //绘制图片
        canvas.drawBitmap(mImage,null,imageRect,new Paint());
        // The button spans from 1.6 to 0.6 button heights above the content bottom and is centered
        // horizontally. With bottom 490 and height 100 it runs from 330 to 430. The rect is filled
        // even when the button is hidden, so touch handling also checks mShowButton.
        mButtonRect.bottom=(int) (rect.bottom-mButtonHeight*0.6f);
        mButtonRect.top=(int)(rect.bottom-mButtonHeight*1.6f);
        mButtonRect.left=(int)(mWidth/2-mButtonWidth*1.0f/2);
        mButtonRect.right=mButtonRect.left+mButtonWidth;
        if(mShowButton){
            canvas.drawRoundRect(new RectF(mButtonRect),mButtonHeight/2,mButtonHeight/2,mLinePaint);
            // The button text size is swapped in only for this step and restored afterwards,
            // because mTextPaint also draws the title on the next frame.
            mTextPaint.setTextSize(mButtonTextSize);
            mTextPaint.getTextBounds(mButtonText,0,mButtonText.length(),mButtontextBound);
            canvas.drawText(mButtonText,mButtonRect.left+mButtonRect.width()/2-mButtontextBound.width()*1.0f/2,mButtonRect.top+(mButtonRect.height() + mButtontextBound.height())/2.1f,mTextPaint);
            mTextPaint.setTextSize(mTextSize);
        }
    }

    /**
     * Always returns true, so the view takes the whole gesture and keeps receiving MOVE and UP
     * events. A click fires when UP lands on the shown button, wherever the DOWN happened.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        int x= (int) event.getX();
        int y= (int) event.getY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if(mButtonRect.contains(x,y)&&mShowButton){
                    isPress=true;
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if(mButtonRect.contains(x,y)&&mShowButton){
                    if(listener!=null){
                        listener.onButtonClick();
                    }
                    isPress=false;
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(mButtonRect.contains(x,y)&&mShowButton){
                    isPress=true;
                }else{
                    isPress=false;
                }
                postInvalidate();
                break;
        }
        return true;
    }
    public interface ButtonListener{
        void onButtonClick();
    }

    /**
     * Public and may stay null, in which case a tap on the button reports nothing.
     */
    public ButtonListener listener;

    public void setListener(ButtonListener _listener){
        listener=_listener;
    }

}
