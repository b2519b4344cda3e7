/*
 * Shrinks the title's current text size one pixel at a time after each layout until the measured
 * text width fits the view width, with a floor of 5 px. Measurement uses a fresh Paint that has
 * only the text size set, and the text size never grows back.
 */
package Component;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTitleTextView extends TextView {

    // 幅にフィットするフォントサイズの自動フィット.
    private void fitTitleText(){
        Paint titlePaint = new Paint();

        int viewWidth = (int)(getWidth());
        float textWidth = 0f;
        float startTextSize=this.getTextSize();

        titlePaint.setTextSize(startTextSize);
        textWidth = titlePaint.measureText(getText().toString());

        // Starting from the current size means each layout pass can only keep or reduce it; a
        // wider view later does not enlarge the text.
        while(viewWidth < textWidth){
            if(5>=startTextSize){
                startTextSize = 5;
                break;
            }
            startTextSize--;
            titlePaint.setTextSize(startTextSize);
            textWidth = titlePaint.measureText(getText().toString());
        }
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX,startTextSize);

    }




    public FontFitTitleTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        this.fitTitleText();
        return;
    }

}
