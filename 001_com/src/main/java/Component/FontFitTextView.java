/*
 * Shrinks its own text size so that one line fits the view's height divided by a line count, and
 * can optionally shrink it further so the text fits the width. fitText runs after every layout
 * pass. It starts from a captured base size or from 72 sp, then steps the size down one pixel at a
 * time while the font's ascent-to-descent height exceeds the allowed height, never going below 5
 * px. When width fitting is enabled, fitTextWidth continues from that result. A fixed size set
 * through setFixdTextSize turns automatic fitting off.
 */
package Component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import app.ui.StyleableResources;

/**
 * テキストビュー
 */
public class FontFitTextView extends TextView {

    /**
     * Zero means captureTextSize has not been called, and fitText then starts from 72 sp.
     */
    private float baseTextSize = 0;
    /**
     * The sentinel -1 means auto-fit. Any other value, including 0 or a negative number, stops
     * fitText from changing the size.
     */
    private float fixedTextSize = -1;
    private float printTextSize;
    /**
     * Print sizes are only stored and returned here; nothing in this class reads them.
     */
    private float printBaseTextSize = -1;
    private int lines = 1;
    private int fitMode;
    private int fitAxis=0;
    private int fitWidthFlag=0;

    public FontFitTextView(Context context) {
        super(context);
    }


    //幅にフィットするようにフォントを変化させる
    private float fitTextWidth(float testPtSize,Paint testPaint){
        float textPtSize = testPtSize;
        float textWidth = 0;

        // The rate is densityDpi relative to 160, so a 480 dpi screen gives 3.0.
        float dpi = getResources().getDisplayMetrics().densityDpi;
        float dpiRate = dpi/160;

        int viewWidth = 0;
        // Bold text reserves 2*3 dp for its edges, and other typefaces reserve 2*1.5 dp; the right
        // padding is also multiplied by the rate. Example: width 600, rate 3, padding 10 gives 600
        // - 18 - 30 = 552 px for bold.
        if(this.getTypeface()== Typeface.DEFAULT_BOLD){
        	  viewWidth = (int)(getWidth()-2*3*dpiRate-getPaddingRight()*dpiRate);
        }else{
        	  viewWidth = (int)(getWidth()-2*1.5f*dpiRate-getPaddingRight()*dpiRate);
        }
        textWidth = testPaint.measureText(getText().toString());
        // Shrinks by 1 px per step. The 5 px floor ends the loop even if the text is still too
        // wide.
        while(viewWidth<textWidth){
            if(5>=textPtSize){
                textPtSize=5;
                return textPtSize;
            }
            textPtSize--;
            testPaint.setTextSize(textPtSize);
            textWidth = testPaint.measureText(getText().toString());
        }
        return textPtSize;
    }

    /**
     * 基準となるテキストサイズを記憶します.
     */
    public void captureTextSize(){
        baseTextSize = this.getTextSize();
    }
    public void enableWidthFit(){
    	fitWidthFlag=1;
    }

    /**
     * ビューサイズにフィットするテキストサイズを計算してセットします.
     */
    public void fitText(){
    	
        // Fallback start size: 72 sp in pixels, for example 216 px at a scaled density of 3.
        float defaultTextSize = 72 * getResources().getDisplayMetrics().scaledDensity;
        float startTextSize = 0F;
        float reqHeight;

        if(baseTextSize!=0){
            startTextSize = baseTextSize;
        } else {
            startTextSize = defaultTextSize;
        }

        Paint testPaint = new Paint();
        testPaint.setTypeface(this.getTypeface());

        
        
        // fitMode 0 or fitAxis 1 uses the full line height. Otherwise both typefaces get 90% of
        // it; for example, a height of 300 with 2 lines gives 150 or 135.
        if(fitMode==0 || fitAxis==1 ){
        	//Lineにピッタリ合わせる
        	reqHeight = getHeight()/(float)lines;
        }else{
        	//フォントの実測に合わせて調整する
            if(this.getTypeface()== Typeface.DEFAULT_BOLD){
           		reqHeight = getHeight()/(float)lines*0.9f;
            }else{
            	reqHeight = getHeight()/(float)lines*0.9f;
            }
        }
        int reqHeightInt = (int)reqHeight;

        float textHeight = 0f;
        
        // Fitting runs only while no fixed size is set; otherwise the size applied by
        // setFixdTextSize stays.
        if(fixedTextSize == -1){
            testPaint.setTextSize(startTextSize);
            Paint.FontMetrics metric = testPaint.getFontMetrics();
            textHeight = metric.descent - metric.ascent;

            // The required height is truncated to an int, so a line height of 135.9 must fit
            // within 135.
            while(reqHeightInt < textHeight){
                if(5>=startTextSize){
                    startTextSize = 5;
                    break;
                }
                startTextSize--;
                testPaint.setTextSize(startTextSize);
                metric    = testPaint.getFontMetrics();
                textHeight = metric.descent - metric.ascent;
            }
            
            
            if(fitWidthFlag==1){
            	// The width pass starts from the height-fitted size, with testPaint already at
            	// that size, so it can only keep or lower it.
            	startTextSize=fitTextWidth(startTextSize,testPaint);
            }
            
            
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX,startTextSize);
        }
    }
    
    public float getFixdTextSize(){
    	return fixedTextSize;
    }
    
    public int getLines(){
    	return lines;
    }

    public float getPrintBaseTextSize(){
        return printBaseTextSize;
    }
    public float getPrintTextSize(){
        return printTextSize;
    }


        public FontFitTextView(Context context, AttributeSet attrs) {
        super(context,attrs);

        // Defaults when attributes are absent: 1 line, fitMode 1 (the 90% height rule), fitAxis 0,
        // width fitting off.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableResources.FontFitTextView);
        lines = typedArray.getInt(StyleableResources.FontFitTextView_lines,1);
        fitMode = typedArray.getInt(StyleableResources.FontFitTextView_fitMode, 1);
        fitAxis = typedArray.getInt(StyleableResources.FontFitTextView_fitAxis, 0);
        fitWidthFlag = typedArray.getInt(StyleableResources.FontFitTextView_fitWidth,0);

        typedArray.recycle();
    }


    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // Refitting on every layout keeps the size in step with the current view dimensions and
        // text.
        this.fitText();
    }

    public void setFixdTextSize(float size){
        fixedTextSize = size;
        // Non-positive sizes are stored, which disables auto-fit, but they are not applied to the
        // view.
        if(size > 0f){
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX,fixedTextSize);
        }
    }

    @Override
    public void setLines(int lines){
        this.lines = lines;
    }

    public void setPrintBaseTextSize(float size){
        printBaseTextSize = size;
    }
    public void setPrintTextSize(float size){
        printTextSize = size;

    }

}
