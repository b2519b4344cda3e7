/*
 * Shows one photo inside a print-template cell and lets the user drag it with one finger and
 * pinch-zoom and rotate it with two, while checking that the moved image still covers the cell
 * with no gap. Every change goes into one shared TrackedMatrix, which is drawn as the image
 * matrix; isOutOfBounds tests a proposed scale, rotation and centre before it is applied.
 * adjustRotate finds either a nearby position or a larger scale that closes a gap.
 * saveInitialValues takes a snapshot that restoreInitialValues and updateScaledState use later.
 * Changes are reported to the hosting preview activity's handler.
 */
package com.elsadex.instaxshare;

import Component.LayoutEditPanel;
import Component.TemplateBunkatsuView;
import Component.TemplateSettings;
import Component.TemplateKumiView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.model.TrackedMatrix;
import app.ui.StringResources;
import app.editor.InstaxUtil;

import com.elsadex.instaxshare.preview.PreviewActivity;

/**
 * The view is its own touch listener. setViewSize, setImageScale and setEditPanel must run before
 * any touch or bounds check, because those methods read viewWidth, imageWidth and editPanel.
 */
public class ScalableView extends ImageView implements View.OnTouchListener {

    // 操作フラグ
    private final int NONE = 0;
    /**
     * The touch mode for one finger: ACTION_MOVE translates the image.
     */
    private final int DRAG = 1;
    /**
     * The touch mode for two fingers: ACTION_MOVE scales and rotates the image about its centre.
     */
    private final int ZOOM = 2;

    /**
     * This flag is true from the first finger down until a finger is lifted, so the flag clears on
     * ACTION_POINTER_UP even if one finger is still down.
     */
    public boolean touching;
    /**
     * The bottom and top template offsets only shift the computed centre when exactly one of them
     * is positive. For example, top 40 and bottom 0 add +20 to y, and top 0 and bottom 30 add -15.
     * When both are set, or neither, nothing is added.
     */
    private float templateOffSetBottomY;
    private float templateOffSetTopY;
    private float templateOffsetX;
    private float templateOffsetY;

    public float getTemplateOffsetX() {
        return templateOffsetX;
    }

    public void setTemplateOffsetX(float templateOffsetX) {
        this.templateOffsetX = templateOffsetX;
    }

    public float getTemplateOffsetY() {
        return templateOffsetY;
    }

    public void setTemplateOffsetY(float templateOffsetY) {
        this.templateOffsetY = templateOffsetY;
    }

    public float getTemplateOffSetTopY() {
        return templateOffSetTopY;
    }

    public void setTemplateOffSetTopY(float templateOffSetTopY) {
        this.templateOffSetTopY = templateOffSetTopY;
    }

    public float getTemplateOffSetBottomY() {
        return templateOffSetBottomY;
    }

    public void setTemplateOffSetBottomY(float templateOffSetBottomY) {
        this.templateOffSetBottomY = templateOffSetBottomY;
    }

    // 画像サイズ
    private float imageWidth;
    /**
     * This is the unscaled image size set by setImageScale. The bounds checks build the image's
     * corner rectangle from it, so the size must be set before any check runs.
     */
    private float imageHeight;
    /**
     * This panel supplies the maximum scale rate to adjustRotate and receives seek bar updates
     * after each touch event.
     */
    private LayoutEditPanel editPanel;
    /**
     * This is the finger-to-finger angle, in degrees, at the last accepted pinch step; rotation
     * deltas are measured from it.
     */
    float initAngle;

    /**
     * This is the finger distance at the last accepted pinch step. It starts at 1 so the value is
     * never zero before a second finger arrives.
     */
    float pinchDistance;
    // 画像中心位置(現在)
    PointF imageCenterPoint;
    // 画像中心アクセサ
    public PointF getImageCenterPoint() {
        // The live PointF is returned, so a caller that changes it moves the centre that every
        // bounds check uses.
        return imageCenterPoint;
    }

    /**
     * The coordinates are copied into the existing point instead of keeping the caller's object.
     */
    public void setImageCenterPoint(PointF imageCenterPoint) {
        this.imageCenterPoint.x = imageCenterPoint.x;
        this.imageCenterPoint.y = imageCenterPoint.y;
    }

    // 初期化
    private float[] initEditValues;
    /**
     * The constructor sizes this array at 9; saveInitialValues replaces it with the 2-value
     * translation from getTotalMoveMent.
     */
    private float[] initMovementValues;
    private float initScale;
    private float initRotation;
    public float[] getInitEditValues() {
        return initEditValues;
    }

    public float[] getInitMovementValues() {
        return initMovementValues;
    }

    public float getInitScale() {
        return initScale;
    }

    public float getInitResolution() {
        return initResolution;
    }

    private float initResolution;

    /**
     * This reads the rotation that TrackedMatrix tracks. It is not derived from the raw matrix
     * values.
     */
    public float getTotalRotation() {

        return matrix.getRotation();

    }

    // 変換行列(現在)
    private TrackedMatrix matrix;

    /**
     * The shared matrix itself is returned, not a copy, so changes made through it bypass the
     * bounds checks.
     */
    public TrackedMatrix getCalcMatrix() {
        return matrix;
    }

    private float outScale;
    /**
     * This holds the view's window location as recorded by setViewSize. The centre getters
     * subtract how far the view has moved in the window since then.
     */
    private int[] offsetOrigin;

    public float getOutScale() {
        return outScale;
    }

    public float getInitRotation()
    {
        return initRotation;
    }

    // ScalableView 初期化
    public void initMatrix() {

        InstaxUtil.logDebug("ScalableView", "ScalableView を初期化");
        matrix = new TrackedMatrix();

    }

    //　更新Message送信
    public void sendUpdateMessage() {
        // Message 800 carries the view's tag so the activity can tell which cell changed. It is
        // sent only when the context is one of the two preview activities; in any other context
        // nothing is sent.
        float scaleX = matrix.getScaleX();
        Message msg = Message.obtain();
        msg.what = 800;
        msg.obj = getTag();
        msg.arg1 = 0;
        if (getContext() instanceof PreviewActivity)
        {
            ((PreviewActivity)getContext()).getHandler().sendMessage(msg);
        }
        else if (getContext() instanceof MyTemplatePreviewActivity)
        {
            ((MyTemplatePreviewActivity)getContext()).getHandler().sendMessage(msg);
        }
      }
    /**
     * The panel must be set before touch handling or adjustRotate run, because both methods
     * dereference it.
     */
    public void setEditPanel(LayoutEditPanel editPanel) {
        this.editPanel = editPanel;
    }
    /**
     * This rotates a corner clockwise, in y-up coordinates, by rotation degrees, keeping its
     * direction angle but giving it length rate times scale. For example, (-100,50) with rate
     * 111.8, scale 1 and rotation 90 gives (50,100).
     */
    private PointF rotatePoint(PointF inPoint, float rate, float scale, float rotation) {

        // 指定された点の角度を算出
        float baseRadian = (float)Math.atan2(inPoint.y, inPoint.x);
        // Callers pass the half-diagonal as rate, so the result lies at the corner's true distance
        // multiplied by scale.
        double chokusen = rate * scale;

        // 指定された点を算出
        PointF pointF = new PointF();
        pointF.x = (float) (chokusen * Math.cos(baseRadian - Math.toRadians(rotation)));
        pointF.y = (float) (chokusen * Math.sin(baseRadian - Math.toRadians(rotation)));

        return pointF;

    }


    /**
     * A rejection has scale 0 and a null offset, so accepted must be checked before offset is
     * read.
     */
    public static class AdjustResult {
        public boolean accepted;
        public float scale;
        public PointF offset;
        public AdjustResult(boolean accepted, float scale, PointF offset) {
            this.accepted = accepted;
            this.scale = scale;
            this.offset = offset;
        }
    }

    /**
     * Returns one of three results. It accepts unchanged with a zero offset when nothing is out of
     * bounds. It accepts with a small offset that steps the image back toward its original centre.
     * Otherwise it returns a scale large enough to cover the view plus the offset that puts the
     * image back at the original centre. The result is rejected when that scale exceeds the panel
     * maximum. When isPrint is true, the first two steps are skipped.
     */
    public AdjustResult adjustRotate(float rotation, float scale, PointF offset, boolean isPrint) {

        // The first case leaves the scale as given and returns a zero offset, meaning no move is
        // needed.
        if (!isPrint && !isOutOfBounds( scale, rotation, offset) ) {
            InstaxUtil.logDebug("ScalableView", "adjustRotate A");
            return new AdjustResult(true, scale, new PointF(0,0));
        }
        else {
            // An offset within one pixel of the original centre on both axes skips the stepping
            // and goes straight to the scale calculation.
            PointF originalPoint = getOriginalCenter();
            // 元の中心から1以内なら位置調整しない
            if(isPrint || (originalPoint.x-1.0f <= offset.x && offset.x <= originalPoint.x+1.0f && originalPoint.y-1 <= offset.y && offset.y <= originalPoint.y+1) ){

            }
            // 元の中心へ向けて段階的に戻し、はみ出さない位置を探す
            else
            {
                // This walks from offset toward the original centre along a straight line, in ten
                // equal steps. For example, original (100,100) and offset (120,110) give slope 0.5
                // and an x step of -2. The first test point is (118,109) and the tenth is
                // (100,100).
                PointF newPoint = new PointF(offset.x, offset.y);
                boolean isX = false;
                float a = 0;
                float b= 0;
                // When the x distance is zero, a slope cannot be computed, so the walk moves along
                // y only, in steps of b/10.
                if (originalPoint.x - newPoint.x != 0)
                {
                    a = (originalPoint.y - newPoint.y) / (originalPoint.x - newPoint.x);
                }
                else
                {
                    b = originalPoint.y - newPoint.y;
                    isX = true;
                }
                float x = originalPoint.x - newPoint.x;
                int count = 10;
                float delta;

                if (isX)
                    delta = b / count;
                else
                    delta = x / count;

                // The first step that is in bounds wins, and the step's delta (xs, ys) is
                // returned, not the absolute point.
                for (int i = 1; i <= count; i++)
                {
                    float xs = 0.0f;
                    float ys = 0.0f;
                    if (isX)
                        ys = i * delta;
                    else {
                        xs = i * delta;
                        ys = a * xs;
                    }

                    // 実際の調整
                    PointF testPoint = new PointF(offset.x + xs, offset.y + ys);

                    if (!isOutOfBounds( scale, rotation, testPoint))
                    {
                        InstaxUtil.logDebug("ScalableView", "adjustRotate A");
                        return new AdjustResult(true, scale, new PointF(xs, ys));
                    }
                }

            }

            // 画像中心を原点とした四隅
            PointF pointLT = new PointF(-imageWidth/2,imageHeight/2);
            // The scale is computed on the unscaled, untranslated rectangle centred at the origin,
            // so the result is an absolute scale, not a factor on top of the given scale.
            PointF pointRT = new PointF(imageWidth/2,imageHeight/2);
            PointF pointRB = new PointF(imageWidth/2,-imageHeight/2);
            PointF pointLB = new PointF(-imageWidth / 2, -imageHeight / 2);

            // This is the half-diagonal length, the same for all four corners, and it is passed to
            // rotatePoint as the corner length.
            float rate = (float)Math.sqrt(Math.pow(pointLT.x , 2) + Math.pow(pointLT.y , 2));

            PointF pA = new PointF();
            PointF pB = new PointF();
            PointF pC = new PointF();

            // 回転後の座標を格納
            PointF[] polygon = new PointF[] {
                    rotatePoint(pointLT , rate, 1, rotation),
                    rotatePoint(pointRT , rate, 1, rotation),
                    rotatePoint(pointRB , rate, 1, rotation),
                    rotatePoint(pointLB , rate, 1, rotation)
            };

            // x が最小（同値なら y が最大）の頂点を探す
            float minX = Float.MAX_VALUE;
            // The first vertex always replaces the starting values, because minX starts at
            // Float.MAX_VALUE.
            float maxY = Float.MIN_VALUE;
            int tmpIndex = 0;

            // The chosen vertex A is the leftmost one, and the upper one if two tie. Following the
            // array order, which runs clockwise, B is then the top vertex and C the rightmost, so
            // AB is the upper-left edge and BC the upper-right edge.
            for (int n = 0; n < polygon.length; ++n) {
                if (polygon[n].x < minX) {
                    maxY = polygon[n].y;
                    tmpIndex = n;
                    minX = polygon[n].x;
                }
                else if (polygon[n].x == minX)
                {
                    if (polygon[n].y > maxY)
                    {
                        tmpIndex = n;
                        maxY = polygon[n].y;
                    }
                }
            }

            // 見つけた頂点から順に3点を取る
            if (tmpIndex == 0)
            {
                // Only the two upper edges are examined here, so only three consecutive vertices
                // are needed.
                pA = polygon[0];
                pB = polygon[1];
                pC = polygon[2];
            }
            else if (tmpIndex == 1)
            {
                pA = polygon[1];
                pB = polygon[2];
                pC = polygon[3];
            }
            else if (tmpIndex == 2)
            {
                pA = polygon[2];
                pB = polygon[3];
                pC = polygon[0];
            }
            else if (tmpIndex == 3)
            {
                pA = polygon[3];
                pB = polygon[0];
                pC = polygon[1];
            }

            // 隙間があるかチェックする点
            PointF pointCheckLT = new PointF(-viewWidth/2,viewHeight/2);
            // Unlike isOutOfBounds, these check corners use the full view size, not 99 percent of
            // it.
            PointF pointCheckRT = new PointF(viewWidth/2,viewHeight/2);

            float rateX;

            // 線ABに関する比較
            float b1 = (pB.y-pA.y) / (pB.x - pA.x);
            // This gives line AB as y = b1*x + a1. If the top-left view corner lies above that
            // line, the image leaves a gap there.
            float a1 = pB.y - b1 * pB.x;

            // 隙間があるかチェック
            if (b1 * pointCheckLT.x + a1 < pointCheckLT.y)
            {
                // The image is treated as if its edge BC were stretched by twice the corner's
                // distance from AB. The ratio of the stretched length to the current length is the
                // scale needed to close that gap.
                float distA = (float)Math.sqrt(Math.pow(pC.x - pB.x, 2) + Math.pow(pC.y - pB.y , 2));
                // 点と直線の距離の公式(直線 : ax+by+c=0, 点(x0,y0)
                // d = |ax0+by0+c|/sqrt(a2+b2)
                float distance1 = (float)(Math.abs(pointCheckLT.y - b1 * pointCheckLT.x - a1)/ Math.sqrt(b1 * b1 + 1));

                // 所定の幅で疑似拡大
                float expanded = distA + distance1 *2;
                // 比率を算出
                rateX = expanded / distA;
                // Any ratio at or below -1 is forced to -1. A value of -1 marks "no gap found on
                // AB".
                if (rateX > -1 )
                {

                }
                else
                {
                    rateX = -1;
                }
            }
            else
            {
                rateX = -1;
            }

            // 線BCに関する比較
            if (Math.abs(pC.x - pB.x) >= 0 && Math.abs(pC.x - pB.x) < 0.01f) {
                // 隙間が発生する
                if (pC.x < pointCheckRT.x) {
                    // When BC is almost vertical, its slope is unusable, so the horizontal gap to
                    // the top-right corner is used instead, and the stretch is measured against
                    // edge AB.
                    float distA = (float)Math.sqrt(Math.pow(pB.x - pA.x, 2) + Math.pow(pB.y - pA.y , 2));
                    // 所定の幅で疑似拡大
                    float rate_tmp = (distA + Math.abs(pointCheckRT.x - pC.x)*2)/ distA;
                    // The larger of the two edges' required ratios is kept, so the scale closes
                    // both gaps.
                    if (rate_tmp > rateX) {
                        rateX = rate_tmp;
                    }
                }
            }
            else {
                // 傾きが有効
                float b2 = (pC.y - pB.y) / (pC.x - pB.x);
                // This gives line BC as y = b2*x + a2 and applies the same above-the-line test
                // against the top-right view corner.
                float a2 = pC.y - b2 * pC.x;
                // 隙間があるかチェック
                if (b2 * pointCheckRT.x + a2 < pointCheckRT.y)
                {
                    // The distance formula is the same one used for AB, but here it stretches edge
                    // AB and measures against the top-right corner.
                    float distA = (float)Math.sqrt(Math.pow(pB.x - pA.x, 2) + Math.pow(pB.y - pA.y , 2));
                    // 点と直線の距離の公式(直線 : ax+by+c=0, 点(x0,y0)
                    // d = |ax0+by0+c|/sqrt(a2+b2)
                    float distance1 = (float)Math.abs((pointCheckRT.y - b2 * pointCheckRT.x - a2)/ Math.sqrt(b2 * b2 + 1));
                    // 所定の幅で疑似拡大
                    float expanded = distA + distance1 *2;
                    // 比率を算出
                    float rate_tmp = expanded / distA;
                    if (rate_tmp > rateX) {

                        rateX = rate_tmp;
                    }
                }
            }

            //　最大値超えたらだめ
            if (rateX > editPanel.getMaxScaleRate()) {
                // A required scale above the panel maximum rejects the whole adjustment.
                InstaxUtil.logDebug("ScalableView", "adjustRotate C");
                return new AdjustResult(false, 0, null);
            }

            // A positive ratio means at least one gap was found, and the panel is told the image
            // is being enlarged. Otherwise the given scale is returned unchanged.
            if (rateX > 0)
            {
                editPanel.setIsExpansion(true);
            }
            else
            {
                // This branch runs only when both edge checks left rateX at -1 or below.
                rateX = scale;
            }

            // angle -180 付近は倍率1
            if (-181 <= rotation && rotation <= -179)
            {
                // Within one degree of ±180 or 0, the scale is forced to 1, whatever the gap
                // checks produced. These three checks run last, so they override the maximum
                // check's outcome only for accepted results.
                InstaxUtil.logDebug("ScalableView", "adjustRotate D1");
                rateX = 1;
            }
            // angle 0 付近は倍率1
            if (-1 <= rotation && rotation <= 1)
            {
                InstaxUtil.logDebug("ScalableView", "adjustRotate D2");
                rateX = 1;
            }
            // angle 180 付近は倍率1
            if (179 <= rotation && rotation <= 181)
            {
                InstaxUtil.logDebug("ScalableView", "adjustRotate D3");
                rateX = 1;
            }
            // The offset returned here is the full distance back to the original centre, not one
            // of the stepped values.
            return new AdjustResult(true,rateX, new PointF(originalPoint.x - offset.x,originalPoint.y - offset.y));
        }
    }

    /**
     * Returns true when the image rectangle, after the given scale, rotation and centre, leaves
     * any corner of a slightly shrunk view rectangle uncovered. Each of the image's four edges is
     * tested against the view corner it faces.
     */
    public boolean isOutOfBounds(float scale, float rotation, PointF offsetPointF) {

        // All geometry here uses y pointing up, with the view centre at the origin.
        float moveX =0f;
        float moveY =0f;
        //　画像中心を原点とした四隅
        PointF pointLT = new PointF(-imageWidth/2,imageHeight/2);
        PointF pointRT = new PointF(imageWidth/2,imageHeight/2);
        PointF pointRB = new PointF(imageWidth/2,-imageHeight/2);
        PointF pointLB = new PointF(-imageWidth / 2, -imageHeight / 2);


        PointF pA = new PointF();
        PointF pB = new PointF();
        PointF pC = new PointF();
        PointF pD = new PointF();

        // 回転後の座標を格納
        float b = (float)Math.sqrt(Math.pow(pointLT.x , 2) + Math.pow(pointLT.y , 2));
        // The corners are scaled here, unlike in adjustRotate, so the test reflects the proposed
        // scale.
        PointF[]polygon = new PointF[] {
                rotatePoint(pointLT , b, scale, rotation),
                rotatePoint(pointRT , b, scale, rotation),
                rotatePoint(pointRB , b, scale, rotation),
                rotatePoint(pointLB , b, scale, rotation)
        };

        // ９０度、－９０度の場合は起点の頂点が決まっている
        int tmpIndex = 0;

        // At exactly 90 or -90 degrees, two vertices share the smallest x. The fixed indices 3 and
        // 1 are the ones the tie rule would pick, without relying on the two floating-point x
        // values comparing equal.
        if (rotation == 90){
            tmpIndex = 3;
        }
        else if(rotation == -90) {
            tmpIndex = 1;
        }
        else {

            // x が最小（同値なら y が最大）の頂点を探す
            float minX = Float.MAX_VALUE;
            // The first vertex always replaces these starting values, because minX starts at
            // Float.MAX_VALUE.
            float maxY = Float.MIN_VALUE;

            // A is the leftmost vertex (the upper one on a tie), and B, C and D follow clockwise.
            // AB therefore faces the top-left view corner, BC the top-right, CD the bottom-right
            // and DA the bottom-left.
            for (int n = 0; n < polygon.length; ++n) {
                if (polygon[n].x < minX) {
                    maxY = polygon[n].y;
                    tmpIndex = n;
                    minX = polygon[n].x;
                } else if (polygon[n].x == minX) {
                    if (polygon[n].y > maxY) {
                        tmpIndex = n;
                        maxY = polygon[n].y;
                    }
                }
            }

        }

        // 見つけた頂点から順に4点を取る
        if (tmpIndex == 0)
        {
            // All four vertices are needed here, because every edge is tested.
            pA = polygon[0];
            pB = polygon[1];
            pC = polygon[2];
            pD = polygon[3];
        }
        else if (tmpIndex == 1)
        {
            pA = polygon[1];
            pB = polygon[2];
            pC = polygon[3];
            pD = polygon[0];
        }
        else if (tmpIndex == 2)
        {
            pA = polygon[2];
            pB = polygon[3];
            pC = polygon[0];
            pD = polygon[1];
        }
        else if (tmpIndex == 3)
        {
            pA = polygon[3];
            pB = polygon[0];
            pC = polygon[1];
            pD = polygon[2];
        }

        // 画像矩形を移動
        PointF dPoint = getOriginalCenter();
        // The rectangle is shifted by how far the proposed centre lies from the original centre.
        moveX = offsetPointF.x - dPoint.x;
        // The y shift is negated because screen y grows downward while this geometry uses y up.
        moveY = -(offsetPointF.y - dPoint.y);

        // New PointF objects are made so the shift does not write into the polygon array's points.
        pA = new PointF(pA.x + moveX, pA.y + moveY);
        pB = new PointF(pB.x + moveX, pB.y + moveY);
        pC = new PointF(pC.x + moveX, pC.y + moveY);
        pD = new PointF(pD.x + moveX, pD.y + moveY);

        // 隙間があるかチェックする矩形
        PointF pointCheckLT = new PointF(-viewWidth*0.99f/2,viewHeight*0.99f/2);
        // The check rectangle is 99 percent of the view, so an edge lying almost exactly on the
        // view border does not count as a gap.
        PointF pointCheckRT = new PointF(viewWidth*0.99f/2,viewHeight*0.99f/2);
        PointF pointCheckRB = new PointF(viewWidth*0.99f/2,-viewHeight*0.99f/2);
        PointF pointCheckLB = new PointF(-viewWidth*0.99f/2,-viewHeight*0.99f/2);
        // 線ABに関する比較
        float b1 = (pB.y-pA.y) / (pB.x - pA.x);
        // The top-left corner lying above line AB means the image does not reach that corner.
        float a1 = pB.y - b1 * pB.x;

        // 隙間があるかチェック
        if (b1 * pointCheckLT.x + a1 < pointCheckLT.y){
            // Each edge returns as soon as its gap is found; later edges are not evaluated.
            return true;
        }

        // 線BCに関する比較

        if (Math.abs(pC.x - pB.x) > 0.01f) {
            // BC can be vertical near 0 and ±180 degrees, so its slope is only used when its x
            // extent exceeds 0.01. In the vertical case, only the x position is compared.
            float b2 = (pC.y - pB.y) / (pC.x - pB.x);
            float a2 = pC.y - b2 * pC.x;
            // 隙間があるかチェック
            if (b2 * pointCheckRT.x + a2 < pointCheckRT.y){
                return true;
            }
        }
        else
        {

            // 隙間が発生する
            if (pC.x < pointCheckRT.x){
                return true;
            }
        }

        // 線CDに関する比較
        float b3 = (pD.y-pC.y) / (pD.x - pC.x);
        // The test is mirrored for the lower edges: the corner must not lie below line CD.
        float a3 = pD.y - b3 * pD.x;
        // 隙間があるかチェック
        if (b3 * pointCheckRB.x + a3 > pointCheckRB.y){
            // The bottom-right corner lies below edge CD, so there is a gap there.
            return true;
        }

        // DA is the other edge that can be vertical, so it gets the same 0.01 guard as BC.
        if (Math.abs(pA.x - pD.x) > 0.01f) {
            // 線DAに関する比較
            float b4 = (pA.y - pD.y) / (pA.x - pD.x);
            // This gives line DA as y = b4*x + a4; the bottom-left corner must not lie below it.
            float a4 = pA.y - b4 * pA.x;
            // 隙間があるかチェック
            if (b4 * pointCheckLB.x + a4 > pointCheckLB.y){
                return true;
            }
        }
        else
        {
            // 隙間が発生する
            if (pD.x > pointCheckLB.x){
                return true;
            }
        }

        // All four corners lie on the image's side of their facing edges, so the view is fully
        // covered.
        return false;

    }

    // 現在の中心点
    public PointF getCurrentCenter() {
        // Returns the image's current centre in view coordinates. It adds the matrix translation
        // to the base centre, then corrects for how far the view has moved in the window since
        // setViewSize.
        PointF pointF = new PointF();
        // Android fills this array with the view's current window position.
        int[] array = {0, 0};
        getLocationInWindow(array);
        float offsetY = 0;
        // The vertical shift is half the single template offset; both offsets set, or neither,
        // give no shift.
        if(getTemplateOffSetTopY() > 0 && getTemplateOffSetBottomY() == 0)
        {
            offsetY = getTemplateOffSetTopY()/2;
        }
        else if(getTemplateOffSetTopY() == 0 && getTemplateOffSetBottomY() > 0)
        {
            offsetY = -getTemplateOffSetBottomY()/2;
        }
        // For example, a recorded window x of 300 and a current x of 250 subtract 50.
        pointF.x  = imageCenterPoint.x +  matrix.getTransX() - (offsetOrigin[0]  - array[0]);
        pointF.y  = imageCenterPoint.y +  matrix.getTransY() + offsetY - (offsetOrigin[1]  - array[1]);
        return pointF;
    }

    // 元位置の中心
    public PointF getOriginalCenter() {
        // This works like getCurrentCenter, but it uses the template offsets in place of the
        // matrix translation. The result is therefore the untouched reference centre that the
        // bounds checks and adjustRotate measure against.
        int[] array = {0, 0};
        getLocationInWindow(array);
        float offsetY = 0;
        if(getTemplateOffSetTopY() > 0 && getTemplateOffSetBottomY() == 0)
        {
            offsetY = getTemplateOffSetTopY()/2;
        }
        else if(getTemplateOffSetTopY() == 0 && getTemplateOffSetBottomY() > 0)
        {
            offsetY = -getTemplateOffSetBottomY()/2;
        }
        PointF pointF = new PointF();
        // The template offsets stand where getCurrentCenter uses matrix.getTransX and getTransY.
        pointF.x  = imageCenterPoint.x + templateOffsetX - (offsetOrigin[0]  - array[0]);
        pointF.y  = imageCenterPoint.y + templateOffsetY  + offsetY - (offsetOrigin[1]  - array[1]);
        return pointF;
    }

    // 0:なし, 1:移動, 2:拡大縮小・回転
    private int touchMode;

    // 初期状態から変更されたか
    private boolean isScaled;

    /**
     * This holds the last finger position used for the drag delta. It is reset on every move,
     * whether the move was accepted or not.
     */
    PointF touchStart;

    /**
     * This returns the last movement written by moveAndRecord, as tracked by the matrix.
     */
    public PointF getFirstMovement() {
        return new PointF(matrix.getLastX(),matrix.getLastY());
    }

    // MOTION EVENT
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are handled only when the context's class name exactly matches one of the two
        // preview activities. Anything else, including subclasses, is not consumed.
        if (!getContext().getClass().getName().equals("com.elsadex.instaxshare.preview.PreviewActivity") && !getContext().getClass().getName().equals("com.elsadex.instaxshare.MyTemplatePreviewActivity")) {
            return false;
        }

        // A cell that is not touchable does not move the image. Instead, it may select its cell in
        // the parent template view.
        if (!touchable)
        {
            // In the template preview, the event is consumed and nothing else happens.
            if(getContext() instanceof MyTemplatePreviewActivity)
            {
                return true;
            }
            else if(((PreviewActivity)getContext()).getCurrentItemFlags() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue())
            {
                // In split templates, the search for the split view starts at the view's
                // grandparent.
                ViewParent parentLayout = v.getParent().getParent();

                switch(event.getAction())
                {
                    // The raw values 1 and 3 are ACTION_UP and ACTION_CANCEL. Selection happens
                    // only when the gesture ends, and the view's own tag must parse as an integer.
                    case 1:
                    case 3:
                        // Integer.parseInt throws if the tag is not numeric; this happens outside
                        // the try block below.
                        int selected = Integer.parseInt(this.getTag().toString());
                        ViewParent parent;
                        // 親レイアウトの分割ビューを捕まえる
                        parent = parentLayout;

                        // The ancestor walk stops at the first split view. If none is found,
                        // selection is skipped but the click is still performed.
                        while(parent != null && !(parent instanceof TemplateBunkatsuView )) {
                            parent = parent.getParent();
                        }

                        if(parent != null)
                        {
                            ((TemplateBunkatsuView)parent).selectView(selected,0);
                        }
                        // This click runs even when no split view was found.
                        v.performClick();
                        break;

                    default:
                        break;

                }

                // False lets the event also reach the view's own onTouchEvent.
                return false;
            }
            else if(((PreviewActivity)getContext()).getCurrentItemFlags() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue())
            {
                // 親レイアウトの組ビューを捕まえる
                ViewParent parent1 = v.getParent();
                // In pair templates, the cell index comes from the direct parent's tag, not the
                // view's own tag. The parent must be a LinearLayout, and selection runs on every
                // event action.
                LinearLayout layout = (LinearLayout) v.getParent();
                int selected = Integer.parseInt(layout.getTag().toString());
                ViewParent parent = parent1;
                // The walk climbs ancestors until it reaches the first pair view.
                while(parent != null && !(parent instanceof TemplateKumiView )) {
                    parent = parent.getParent();
                }
                ((TemplateKumiView)parent).selectView(selected,0);

                // False lets the event continue to the view's own onTouchEvent.
                return false;

            }
            else
            {
                // Any other template group consumes the event and does nothing.
                return true;
            }
        }
        // This holds the current pinch distance inside the ZOOM branch.
        float distance;
        ImageView view = (ImageView) v;

        // Any failure in gesture handling is logged and swallowed, so the matrix and seek bars
        // below are still refreshed.
        try {

            // タッチイベント取得
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // 一本目の指を画面に付けた
                case MotionEvent.ACTION_DOWN:
                    // One finger starts a drag from its current position.
                    touching = true;
                    touchStart.set(event.getX(), event.getY());
                    touchMode = DRAG;
                    break;
                // 二本目の指を画面に付けた
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches to zoom and takes a new baseline for distance and
                    // angle.
                    touching = true;
                    pinchDistance = getPinchDistance(event);
                    initAngle = getPinchAngle(event);
                    touchMode = ZOOM;
                    break;
                // 指を離した
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends the gesture and reports the change, even if another
                    // finger stays down.
                    touchMode = NONE;
                    sendUpdateMessage();
                    touching = false;
                    view.performClick();
                    break;
                // 指がスライドした
                case MotionEvent.ACTION_MOVE:
                    switch (touchMode) {
                        case DRAG:
                            // The drag is tested by moving the current centre by the finger delta
                            // and checking bounds there; the translation is applied only if the
                            // image would still cover the view.
                            PointF dragDelta = getDragDelta(event);
                            PointF delta = getCurrentCenter();
                            delta.x += dragDelta.x;
                            delta.y += dragDelta.y;
                            // A translation that would leave a gap is dropped entirely, not
                            // clamped.
                            if (!isOutOfBounds(matrix.getScaleX(), matrix.getRotation(), delta)) {
                                matrix.postTranslate(dragDelta.x, dragDelta.y);
                                isScaled = true;
                            }


                            // The baseline resets even after a rejected move, so the rejected
                            // motion is discarded rather than carried into the next move.
                            touchStart.set(event.getX(), event.getY());
                            break;
                        case ZOOM:
                            // Zoom needs exactly two pointers; with more or fewer, the move is
                            // ignored.
                            if (event.getPointerCount() != 2) {
                                break;
                            }
                            distance = getPinchDistance(event);
                            // Distances of 10 pixels or less are skipped, which also avoids
                            // dividing by a tiny baseline.
                            if (distance > 10f) {
                                // For example, a baseline of 200 and a current distance of 220
                                // give a factor of 1.1; on a matrix scale of 1.5, the total is
                                // 1.65.
                                float scale = distance / pinchDistance;
                                float degree = getPinchAngle(event) - initAngle;
                                float totalScale = matrix.getScaleX() * scale;
                                float totalDegree = degree + matrix.getRotation();

                                // The proposed total scale and rotation are checked at the current
                                // centre, since the pivot below keeps that centre fixed.
                                if (!isOutOfBounds(totalScale, totalDegree, getCurrentCenter())) {
                                    float offsetY = 0;
                                    if(getTemplateOffSetTopY() > 0 && getTemplateOffSetBottomY() == 0)
                                    {
                                        offsetY = getTemplateOffSetTopY()/2;
                                    }
                                    else if(getTemplateOffSetTopY() == 0 && getTemplateOffSetBottomY() > 0)
                                    {
                                        offsetY = -getTemplateOffSetBottomY()/2;
                                    }
                                    // Scaling and rotation pivot on the image centre plus the
                                    // translation plus the template offset shift, the same point
                                    // getCurrentCenter uses.
                                    matrix.postScale(scale, scale, imageCenterPoint.x + matrix.getTransX(), imageCenterPoint.y + matrix.getTransY() + offsetY);
                                    matrix.postRotate(degree, imageCenterPoint.x + matrix.getTransX(), imageCenterPoint.y + matrix.getTransY() + offsetY);
                                    // The baseline moves only after an accepted step. A rejected
                                    // pinch keeps comparing against the last accepted distance and
                                    // angle, so continuing the same gesture measures the full
                                    // change since then.
                                    pinchDistance = getPinchDistance(event);
                                    initAngle = getPinchAngle(event);
                                    isScaled = true;
                                }
                                Log.i("ZOOM Mode", String.valueOf(matrix.getRotation()));
                                Log.i("ZOOM Mode", String.valueOf(matrix.getScaleX()));
                            }
                    }
                    break;


            }
        } catch (Exception e) {
            // The exception is logged and execution falls through to refresh the view.
            InstaxUtil.logException("ScalableView", e);
        } catch (OutOfMemoryError e) {
            InstaxUtil.logException("ScalableView",e);
        } catch (Throwable throwable) {
            InstaxUtil.logException("ScalableView",throwable);
        }

        // 変換マトリクス設定
        view.setImageMatrix(matrix);
        // The seek bars get whole degrees and the scale as a percentage, for example 1.65 becomes
        // 165.
        editPanel.setSeekBarRotate((int) matrix.getRotation());
        editPanel.setSeekBarScale((int) (matrix.getScaleX() * 100));

        // False lets the view's own onTouchEvent also process every touchable event.
        return false;

    }

    /**
     * This is the offset from the last stored finger position, in view pixels.
     */
    private PointF getDragDelta(MotionEvent motionEvent) {
        PointF result = new PointF();
        result.x = motionEvent.getX() - touchStart.x;
        result.y = motionEvent.getY() - touchStart.y;

        return result;
    }

    /**
     * This is the straight-line distance between pointers 0 and 1.
     */
    private float getPinchDistance(MotionEvent motionEvent) {
        return (float)(Math.hypot(motionEvent.getX(0) - motionEvent.getX(1), motionEvent.getY(0) - motionEvent.getY(1)));
    }

    /**
     * This is the angle of the line from pointer 1 to pointer 0, in degrees from -180 to 180.
     */
    private float getPinchAngle(MotionEvent motionEvent) {
        float x1 = motionEvent.getX(0) - motionEvent.getX(1);
        float y1 = motionEvent.getY(0) - motionEvent.getY(1);
        return (float)Math.toDegrees(Math.atan2(y1, x1));
    }
    /**
     * Returns the scale that makes the bitmap cover a box of the given size, which is the larger
     * of the two axis ratios. For example, a 400x300 bitmap and a 200x200 box give max(0.667, 0.5)
     * = 0.667. On an exception, 1 is returned.
     */
    private float getOriginalImageScale(Bitmap bitmap, int originalWidth, int originalHeight)
    {

        float rate;
        float oriHeight = originalHeight;
        try {

            // A zero-size bitmap gives an infinite ratio here, not an exception.
            rate = Math.max(oriHeight / bitmap.getHeight(),
                    (float) originalWidth / bitmap.getWidth());
        } catch (Exception e)
        {
            InstaxUtil.logMessage("ScalableView", "Exception 発生[getOriginalImageScale]", e, true);
            // The fallback of 1 makes updateInitResolution store 1.
            rate = 1;
        }
        return rate;

    }
    // コンストラクタ
    public ScalableView(Context context) {
        // Both shorter constructors delegate here, so every instance sets up state the same way.
        this(context, null, 0);
    }

    public ScalableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * This constructor initialises every field read by touch handling and the bounds checks. View
     * size, image size and the edit panel are still unset and must be supplied afterwards.
     */
    public ScalableView(Context context ,AttributeSet attrs, int defStyle) {
        super(context ,attrs ,defStyle);

        // A new view starts idle, not scaled and not touchable.
        touchMode = NONE;
        isScaled =false;

        initAngle = 0.0f;
        touchStart = new PointF();
        pinchDistance = 1f;
        imageCenterPoint = new PointF();
        touchable = false;
        offsetOrigin = new int[] {0,0};
        matrix = new TrackedMatrix();
        touching = false;
        templateOffSetTopY = 0;
        templateOffSetBottomY = 0;
        initEditValues = new float[9];
        initMovementValues = new float[9];
        initScale = 1;
        initRotation = 0;
        kumiCenter = new PointF();
        initAngle = 0.0f;
        // initMatrix replaces the matrix created a few lines above with a fresh one.
        initMatrix();
        // The view listens to its own touches, which drives onTouch.
        setOnTouchListener(this);

    }

    /**
     * This returns the translation TrackedMatrix tracks, not read from the raw matrix values.
     */
    public float[] getTotalMoveMent() {
        return new float[] {matrix.getTransX(),matrix.getTransY()};

    }

    /**
     * This returns a copy of the nine raw matrix values, in Android's Matrix order.
     */
    public float[] getSrcMatrixValues()
    {
        float[] result = new float[9];
        matrix.getValues(result);
        return result;
    }

    /**
     * This is the x scale TrackedMatrix tracks; the zoom code uses it as the overall scale.
     */
    public float getTotalScale() {
        return matrix.getScaleX();
    }

    private int viewWidth;
    private int viewHeight;
    private boolean touchable;
    private PointF kumiCenter;
    /**
     * The offset array is stored by reference; it becomes the baseline the centre getters compare
     * the current window location against.
     */
    public void setViewSize(int viewWidth, int viewHeight, int[] offset) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        offsetOrigin = offset;
    }

    /**
     * The coordinates are copied into the existing kumiCenter point.
     */
    public void setKumiCenterpoint(PointF kumiCenterp) {
        kumiCenter.x = kumiCenterp.x;
        kumiCenter.y = kumiCenterp.y;
    }

    // 移動量を差し引いて記録しつつ移動（keepCenter が false なら中心点も移動）
    public void translateImage(float dx, float dy, boolean keepCenter) {
        // The visible image moves first, then the tracked translation has the same amount
        // subtracted back.
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
        matrix.setTransX(matrix.getTransX() - dx);
        matrix.setTransY(matrix.getTransY() - dy);
        // When keepCenter is false, the base centre moves too, so the centre getters follow the
        // image.
        if (!keepCenter) {
            imageCenterPoint.x += dx;
            imageCenterPoint.y += dy;
        }
    }

    // 回転
    public boolean rotateImage(float da) {

        // Rotation from this method skips the bounds check and always returns true.
        InstaxUtil.logDebug("ScalableView", "回転角度 : "  + String.valueOf(da) + "度");
        // 画像の中心を回転軸とするのでmatrixの値で算出
        PointF imagecenter = new PointF();
        // The pivot is the image centre plus the translation, without the template offset shift
        // used by touch zoom.
        imagecenter.x  = imageCenterPoint.x +  matrix.getTransX();
        imagecenter.y  = imageCenterPoint.y +  matrix.getTransY();
        // The image is rotated in place about that centre point.
        matrix.postRotate((float)da, imagecenter.x, imagecenter.y);

        setImageMatrix(matrix);
        sendUpdateMessage();
        return true;

    }

    // 拡大縮小
    public boolean scaleImage(float da, boolean init) {
        // 画像の中心を縮小軸とするのでmatrixの値で算出
        PointF p1 = getCurrentCenter();
        // A scale that would uncover the view is refused unless init is true; fitToView passes
        // true to bypass the check.
        if (isOutOfBounds(matrix.getScaleX() * da, matrix.getRotation(), p1) && !init)
        {
            return false;
        }
        else
        {
            // The scale factor multiplies the current scale about the image centre, and the change
            // is reported.
            matrix.postScale((float)da, (float)da, imageCenterPoint.x +  matrix.getTransX(), imageCenterPoint.y +  matrix.getTransY());
            setImageMatrix(matrix);
            sendUpdateMessage();
            return true;
        }

    }

    /**
     * Overridden so that the performClick calls in onTouch go through this view's click handling.
     */
    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        return super.performClick();
    }

    // 移動
    public boolean moveImage(float dx, float dy)
    {
        // This moves the image without a bounds check and without recording the move.
        matrix.postTranslate(dx,  dy);
        setImageMatrix(matrix);
        return true;
    }

    /**
     * This puts back the snapshot taken by saveInitialValues: the raw matrix first, then the
     * tracked translation, scale and rotation. It then reports the change.
     */
    public void restoreInitialValues() {
        setSrcMatrixValues(initEditValues);
        setTotalMoveMent(initMovementValues);
        setTotalScale(initScale);
        setTotalRotation(initRotation);
        sendUpdateMessage();
    }

    /**
     * This resets scale and rotation to the snapshot but keeps the current tracked translation.
     */
    public void restoreMovedValues() {
        // 移動値を保持
        float testX = matrix.getTransX();
        float testY = matrix.getTransY();


        // 初期値を設定するが、移動値は加味する
        float[] resetValues = new float[9];
        // Indices 2 and 5 are the x and y translations in Android's matrix layout. For example, a
        // saved translation of 10 and a current one of 30 give 40.
        for (int i = 0; i < 9; i++)
            resetValues[i] = initEditValues[i];
        // The current translation is added to the saved one so the image stays where it was moved.
        resetValues[2] = resetValues[2] + testX;
        resetValues[5] = resetValues[5] + testY;
        setSrcMatrixValues(resetValues);
        setTotalMoveMent(new float[] {testX, testY});
        setTotalScale(initScale);
        setTotalRotation(initRotation);
        sendUpdateMessage();
    }

    /**
     * This replaces all nine values and redraws. The tracked scale, rotation and translation are
     * set separately by the callers.
     */
    public void setSrcMatrixValues(float[] values)
    {
        matrix.setValues(values);
        setImageMatrix(matrix);
    }

    /**
     * This delegates to the matrix's setTranslate and redraws.
     */
    public void setImageTransrate(PointF point) {
        matrix.setTranslate(point.x, point.y);
        setImageMatrix(matrix);
    }

    /**
     * The bitmap is kept so restoreOriginalBitmap can show it again later.
     */
    public void setOriginalBmp(Bitmap originalBmp) {
        this.originalBmp = originalBmp;
    }

    public Bitmap getOriginalBmp(){
        return originalBmp;
    }

    private Bitmap originalBmp;

    /**
     * Only a touchable view runs the drag and pinch code in onTouch.
     */
    public void setTouchable(boolean doshibari) {
        InstaxUtil.logDebug("ScalableView", "ScalableView 操作フラグ : "  + String.valueOf(doshibari));
        this.touchable = doshibari;
    }

    public boolean isTouching() {
        return touching;
    }

    /**
     * Only the first two entries are read, as x then y.
     */
    public void setTotalMoveMent(float[] values) {
        matrix.setTransX(values[0]);
        matrix.setTransY(values[1]);
    }

    /**
     * This sets only the tracked scale; the raw matrix values are not changed here.
     */
    public void setTotalScale(float da) {
        matrix.setScale(da);
    }


    /**
     * This sets only the tracked rotation.
     */
    public void setTotalRotation(float rotation) {
        matrix.setRotation(rotation);
    }


    /**
     * This must run before restoreInitialValues, restoreMovedValues or updateScaledState give
     * meaningful results.
     */
    public void saveInitialValues() {
        initEditValues = getSrcMatrixValues();
        initMovementValues = getTotalMoveMent();
        initScale = getTotalScale();
        initRotation = getTotalRotation();
        // This also marks the view with a fixed content description.
        setContentDescription("Scalable");
    }

    /**
     * Only the saved rotation changes; the other snapshot values are kept.
     */
    public void setInitRotation(float rotatio)
    {
        initRotation = rotatio;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    private String filePath;

    /**
     * This records the unscaled image size used by the bounds checks and resets the matrix to the
     * given scale and offset.
     */
    public void setImageScale(float offsetX, float offsetY, float fullScale, float width, float height)
    {
        InstaxUtil.logDebug("ScalableView", "Call setImageScale");
        imageWidth = width;
        imageHeight = height;
        // The matrix is reset to the new scale and offset before it is displayed.
        matrix.resetTo(fullScale,offsetX,offsetY);
        setImageMatrix(matrix);

    }

    /**
     * Like translateImage with keepCenter true, but it also records dx and dy as the last movement
     * read by getFirstMovement.
     */
    public void moveAndRecord(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
        matrix.setTransX(matrix.getTransX() - dx);
        matrix.setTransY(matrix.getTransY() - dy);
        // The last movement is stored after the tracked translation has been reduced.
        matrix.setLastX(dx);
        matrix.setLastY(dy);
    }

    /**
     * This stores the inverse of the cover scale for the current bitmap, so a bitmap 1.5 times too
     * small gives 1.5. It requires a BitmapDrawable.
     */
    public void updateInitResolution(int width, int height) {
        Bitmap bbm = ((BitmapDrawable)getDrawable()).getBitmap();
        // The 400x300 bitmap in a 200x200 box from getOriginalImageScale gives 1 / 0.667 = 1.5.
        initResolution = 1 / getOriginalImageScale(bbm, width, height);
        sendUpdateMessage();
    }

    /**
     * Returns true when the resolution left after zooming falls under the minimum rate read from a
     * string resource. For example, 1.5 at scale 2 gives 0.75, which is then compared to that
     * rate.
     */
    public boolean isBelowMinScale()
    {
        boolean ret = false;
        // The resource string must parse as a float, or this throws.
        if (initResolution / matrix.getScaleX() < Float.parseFloat(getResources().getString(StringResources.minResolutionRate)))
        {
            ret = true;
        }

        return ret;
    }

    /**
     * Nothing happens if no original bitmap was stored.
     */
    public void restoreOriginalBitmap()
    {
        if (originalBmp != null)
            setImageBitmap(originalBmp);
    }

    public void setIsScaled(boolean b) {
        isScaled = b;
    }

    public boolean isScaled()
    {
        return isScaled;
    }

    /**
     * Sets isScaled when any given value differs from the saved snapshot. The arrays must be at
     * least as long as the stored ones, and later checks are skipped once a difference is found.
     */
    public void updateScaledState(float[] srcMatrixValues,
                                  float[] totalMoveMent, float totalScale, float totalRotation) {
        boolean scaleFlag = false;
        // This compares the nine raw matrix values first.
        for (int i = 0; i< initEditValues.length;i++)
        {
            if (initEditValues[i] != srcMatrixValues[i])
            {
                scaleFlag = true;
            }
        }

        // The translation snapshot is compared only when the raw values matched.
        if(!scaleFlag)
        {
            for (int i = 0; i< initMovementValues.length;i++)
            {
                if (initMovementValues[i] != totalMoveMent[i])
                {
                    scaleFlag = true;
                }
            }
        }

        // The scale and rotation are compared with exact float equality, so any tiny drift counts
        // as a change.
        if (!scaleFlag)
            if (initScale != totalScale)
                scaleFlag = true;

        if (!scaleFlag)
            if (initRotation != totalRotation)
                scaleFlag = true;
        // This replaces the flag outright, so equal values clear an earlier true.
        setIsScaled(scaleFlag);
    }

    /**
     * Rescales the bitmap relative to a base cover scale, taking view orientation and the flag
     * into account, and bypasses the bounds check. It does nothing without a drawable or bitmap.
     */
    @SuppressWarnings("deprecation")
    public void fitToView(boolean b) {
        // Without a drawable there is nothing to fit.
        if (getDrawable() == null) {
            return;
        }
        // The drawable must be a BitmapDrawable; other drawables fail this cast.
        Bitmap bbm = ((BitmapDrawable)getDrawable()).getBitmap();
        if (bbm == null) {
            return;
        }
        float scale;
        float original_scale;
        // In a landscape view, the base scale swaps the bitmap's width and height.
        if (viewHeight < viewWidth)
        {
            original_scale = Math.max((float)viewWidth/bbm.getHeight(), (float)viewHeight / bbm.getWidth());
        }
        else
        {
            original_scale = Math.max((float)viewWidth/bbm.getWidth(), (float)viewHeight / bbm.getHeight());
        }

        // When the flag is true, only the view width is compared against both bitmap sides.
        if (b)
        {
            // The flag mode takes the larger of the two width-based ratios.
            scale = Math.max((float)viewWidth/bbm.getWidth(), (float)viewWidth / bbm.getHeight());
        }
        else
        {
            // Without the flag, the swap is reversed from the base: landscape uses the direct
            // sides and portrait the swapped ones.
            if (viewHeight < viewWidth)
            {
                scale = Math.max((float)viewWidth/bbm.getWidth(), (float)viewHeight / bbm.getHeight());
            }
            else
            {
                scale = Math.max((float)viewWidth/bbm.getHeight(), (float)viewHeight / bbm.getWidth());
            }
        }

        // The factor is relative: a 300x200 view with a 600x400 bitmap gives a base of 0.75 and a
        // target of 0.5, so it scales by 0.667.
        scaleImage(scale/  original_scale, true);
    }
}
