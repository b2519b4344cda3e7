/*
 * Builds a display string from dispStrings and sizes the text on every layout. It first fits the
 * text size to the per-line height with a 5 px floor, then shrinks it for width, but not below
 * half the height-fitted size. If the combined string is still too wide and a secondary part
 * exists, it switches to showing only that part and refits from 72 dp. A fixed size set beforehand
 * skips all fitting and is applied as is. Exceptions during resizing are logged and swallowed in
 * onLayout.
 */
package Component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import app.editor.InstaxUtil;
import app.ui.StyleableResources;

/**
 * テキストビュー
 */
public class FontFitWithWidthTextView extends TextView {
    private final String tag = FontFitWithWidthTextView.class.getName();

    /**
     * Used only by the fallback retry, where it is scaled by the dpi rate (72 * 3 = 216 px at 480
     * dpi).
     */
    private float defaultTextSize = 72;
    private float baseTextSize = 0;
    private float fixedTextSize = -1;

    private int lines = 1;

    /**
     * Index 0 is the main text, 1 the secondary text, and 2 the separator placed between them;
     * index 2 is read only when both 0 and 1 are non-empty.
     */
    private String[] dispStrings;
    private boolean boldEnabled = false;

    public FontFitWithWidthTextView(Context context) {
        super(context);
    }

    public FontFitWithWidthTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableResources.FontFitWithWidthTextView);
        boldEnabled = typedArray.getBoolean(StyleableResources.FontFitWithWidthTextView_bold,false);
        typedArray.recycle();

        // When the bold attribute is set on a large screen, the initial size becomes 30 sp; this
        // also becomes the base size if captureTextSize is called later.
        if (boldEnabled) {
            // タブレットの場合に文字サイズを変更する。
            if (InstaxUtil.isLargeScreen(this.getResources())) {
                this.setTextSize(30f);
            }
        }

    }

    /**
     * 基準となるテキストサイズを記憶します.
     */
    public void captureTextSize(){
        baseTextSize = this.getTextSize();
    }

    /**
     * フィットするテキストサイズを計算してセットします.
     */
    public void fitTextToWidth(){
		float textHeight;
		float textWidth;
		float viewWidth;
		float startTextSize;
		float viewHeight;

		// Without strings nothing is set or resized, so the view keeps its existing text and size.
		if(this.dispStrings==null){
			return;
		}

		// 値のセット
		String value=null;
		// Example: {"Main", "Sub", " / "} produces "Main / Sub". An empty index 0 leaves value
		// null, so the text is cleared.
		if(!InstaxUtil.isEmpty(this.dispStrings[0])){
			//値を作成
			value = this.dispStrings[0];
			if(!InstaxUtil.isEmpty(this.dispStrings[1])){
				value = value + this.dispStrings[2] +this.dispStrings[1];
			}
		}
		this.setText(value);

        float dpi = getResources().getDisplayMetrics().densityDpi;
        float dpiRate = dpi/160f;

		// The sentinel -1 means auto-fit; any other stored value is applied directly in the else
		// branch.
		if(this.fixedTextSize == -1f){
    		startTextSize = 0f;
    		if(this.baseTextSize != 0){
    			startTextSize = this.baseTextSize;
    		}else{
    			startTextSize = 72f*dpiRate;
    		}

    		// ビューの幅・高さを取得
                viewWidth = this.getWidth();
    		// The per-line height is truncated to an int before comparison, for example 301 / 2
    		// gives 150.
    		viewHeight = (int)(this.getHeight()/(float)lines);

    		Paint fitPaint = new Paint();
    		fitPaint.setTypeface(this.getTypeface());//bold対応

    		fitPaint.setTextSize(startTextSize);
    		Paint.FontMetrics metric = fitPaint.getFontMetrics();
    		textHeight = metric.descent - metric.ascent;
    		textWidth = fitPaint.measureText(getText().toString());
    		// textWidth is remeasured on each step so that the width pass below starts from the
    		// width at the height-fitted size.
    		while(viewHeight < textHeight){
    			if(5>=startTextSize){
    				startTextSize = 5;
    				break;
    			}
    			startTextSize--;
    			fitPaint.setTextSize(startTextSize);
    			metric = fitPaint.getFontMetrics();
    			textHeight = metric.descent - metric.ascent;
    			textWidth = fitPaint.measureText(getText().toString());
    		}
    		//サイズダウンさせる
    		//文字が見にくくならないようにする
    		float halfSize = startTextSize*0.5f;
    		while(viewWidth < textWidth){
    			if(startTextSize<halfSize){
    				startTextSize = halfSize;
    				break;
    			}
    			startTextSize--;
    			fitPaint.setTextSize(startTextSize);
    			textWidth = fitPaint.measureText(getText().toString());
    		}
    		// Still too wide even at half size: the fallback shows only the secondary text,
    		// provided there is one.
    		if(viewWidth < textWidth){
    			if(!InstaxUtil.isEmpty(this.dispStrings[1])){
    				float retryTextSize = defaultTextSize*dpiRate;
    				value = this.dispStrings[1];
    				this.setText(value);
    				fitPaint.setTextSize(retryTextSize);
    				metric = fitPaint.getFontMetrics();
    				textHeight = metric.descent - metric.ascent;
    				textWidth = fitPaint.measureText(getText().toString());
    				while(viewHeight < textHeight){
    					if(5>=retryTextSize){
    						retryTextSize = 5;
    						break;
    					}
    					retryTextSize--;
    					fitPaint.setTextSize(retryTextSize);
    					metric = fitPaint.getFontMetrics();
    					textHeight = metric.descent - metric.ascent;
    					textWidth = fitPaint.measureText(getText().toString());
    				}
    				// Reuses startTextSize as the lower bound for the width shrink, 75% of the
    				// height-fitted retry size; for example a retry size of 100 stops at 75.
    				startTextSize = retryTextSize*0.75f;
    				// 少し小さめに
    				while(viewWidth < textWidth){
    					if(retryTextSize<startTextSize){
    						retryTextSize = startTextSize;
    						break;
    					}
    					retryTextSize--;
    					fitPaint.setTextSize(retryTextSize);
    					textWidth = fitPaint.measureText(getText().toString());
    				}
    				// The retry result replaces the earlier size, so the half-size result for the
    				// combined text is discarded.
    				startTextSize = retryTextSize;
    			}
    			
    			
    			
    		}
    		// Applied in pixels, so the value computed from metrics is used without any sp
    		// scaling.
    		this.setTextSize(TypedValue.COMPLEX_UNIT_PX,startTextSize);
		}else{
			//固定値はそのまま設定させる
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX,fixedTextSize);
		}

    }
    
    public String[] getDispStrings(){
    	return dispStrings;
    }

    public float getFixdTextSize(){
    	return this.fixedTextSize;
    }


    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // Any exception thrown while fitting is logged and not rethrown, so layout continues with
        // whatever text and size were last set.
        try {
            this.fitTextToWidth();
        }catch (Exception e){
            InstaxUtil.logMessage(tag, "resize中に例外発生", e, true);

        }
    }

    public void setDispStrings(String[] dispStr){
        dispStrings = dispStr;
    }


    /**
     * Stored only. It takes effect at the next fitTextToWidth, which then applies it instead of
     * fitting.
     */
    public void setFixdTextSize(float size){
        fixedTextSize = size;
    }
    
    @Override
    public void setLines(int lines){
        this.lines = lines;
    }


}
