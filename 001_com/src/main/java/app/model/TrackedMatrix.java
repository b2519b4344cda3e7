/*
 * Extends android.graphics.Matrix so that each post operation also updates a running total beside
 * the real transform. postTranslate adds to transX and transY, postScale multiplies scale by sx,
 * and postRotate folds the summed angle into -180 to 180. resetTo replaces the matrix and zeroes
 * every total, so it comes before any tracking. The setters change only the totals, never the
 * matrix.
 */
package app.model;

import android.graphics.Matrix;

/**
 * 画像の変換行列と、その移動量・拡大率・回転角の累計。
 * ScalableView が行列に加えた操作を記録し、編集パネルと保存処理がその累計を読む。
 * 拡大率は初期表示（resetTo）を 1 とした倍率。
 */
public class TrackedMatrix extends Matrix {

    private float transX;
    private float transY;
    private float scale = 1.0f;
    private float rotation;
    private float lastX;
    private float lastY;

    /** 行列を拡大率 scale・左上 (x, y) の初期表示にし、累計を初期値に戻す。 */
    public void resetTo(float scale, float x, float y) {
        // Goes through super so the starting scale and offset reach the matrix without being
        // counted; setScale also discards any earlier transform.
        super.setScale(scale, scale);
        super.postTranslate(x, y);
        this.transX = 0.0f;
        this.transY = 0.0f;
        this.scale = 1.0f;
        this.rotation = 0.0f;
        this.lastX = 0.0f;
        this.lastY = 0.0f;
    }

    @Override
    public boolean postTranslate(float dx, float dy) {
        this.transX += dx;
        this.transY += dy;
        return super.postTranslate(dx, dy);
    }

    @Override
    public boolean postScale(float sx, float sy, float px, float py) {
        // Only sx is tracked: postScale(2, 2) after a reset gives 2, and a following
        // postScale(0.5, 0.5) brings it back to 1.
        this.scale *= sx;
        return super.postScale(sx, sy, px, py);
    }

    /**
     * Example: rotation 170 plus 20 gives (190 % 360 + 540) % 360 - 180 = 730 % 360 - 180 = -170.
     */
    @Override
    public boolean postRotate(float degrees, float px, float py) {
        // kept between -180 and 180, the range of the edit panel's rotate bar
        this.rotation = ((this.rotation + degrees) % 360 + 540) % 360 - 180;
        return super.postRotate(degrees, px, py);
    }

    public float getTransX() {
        return transX;
    }

    public void setTransX(float transX) {
        this.transX = transX;
    }

    public float getTransY() {
        return transY;
    }

    public void setTransY(float transY) {
        this.transY = transY;
    }

    public float getScaleX() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getLastX() {
        return lastX;
    }

    public void setLastX(float lastX) {
        this.lastX = lastX;
    }

    public float getLastY() {
        return lastY;
    }

    public void setLastY(float lastY) {
        this.lastY = lastY;
    }
}
