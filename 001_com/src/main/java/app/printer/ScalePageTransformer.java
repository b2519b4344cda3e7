/*
 * ViewPager page transformer that shows the page at full size when its scroll position lies in a
 * centred band, and shrinks pages outside the band to 85%. It also switches the PreviewImageView
 * between result and normal display. The band is derived from the configured page width and the
 * view's own width.
 */
package app.printer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.model.PreviewImageView;

/**
 * ViewPager スクロールエフェクト処理
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {
    private int pageWidth;

    public ScalePageTransformer(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    /**
     * The view must be a PreviewImageView, because the casts throw ClassCastException otherwise.
     */
    @Override
    public void transformPage(View view, float scrollPos) {
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        // addWidth is the margin on each side when the view is narrower than the page. For
        // example, a page of 1000 and a view of 600 give 200, so the full-size band runs from 0.2
        // to 0.8.
        int addWidth = (pageWidth - viewWidth) / 2;

        if (scrollPos < ((float) addWidth / pageWidth)) {
            view.setScaleX(0.85f);
            view.setScaleY(0.85f);
            ((PreviewImageView) view).showNormal();
        } else if (scrollPos <= (float) (addWidth + viewWidth) / pageWidth) {
            view.setScaleX(1f);
            view.setScaleY(1f);
            // Alpha is reset only in the centred case; the shrunk cases leave it unchanged.
            view.setAlpha(1f);
            ((PreviewImageView) view).showResult();
        } else {
            view.setScaleX(0.85f);
            view.setScaleY(0.85f);
            ((PreviewImageView) view).showNormal();
        }
    }
}
