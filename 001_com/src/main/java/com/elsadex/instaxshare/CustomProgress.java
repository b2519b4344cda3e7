/*
 * Draws a horizontal progress bar as an ImageView. Each call to setProgress paints a left cap, a
 * fill stretched to the given fraction of max and a right cap onto a mutable copy of a base
 * bitmap, then shows that copy. recycleBitmaps frees all five bitmaps.
 */
package com.elsadex.instaxshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import ui.DrawableResources;

import app.editor.InstaxUtil;

public class CustomProgress extends ImageView{
    private int max = 100;
    /**
     * Density-independent paddings, converted to pixels in init.
     */
    private int edgePaddingDp = 2;
    private int verticalPaddingDp = 2;

    private int edgePadding;
    private int verticalPadding;

    private int progress = 0;

    Bitmap drawBitmap;
    Bitmap baseBitmap;
    Bitmap leftEdge;
    Bitmap barFill;
    Bitmap rightEdge;

    private Context cntx;

    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        cntx = context;
        init();
    }

    private void init(){
        max = 100;
        progress = 0;

        // Converted as floor(dp × density); for example, 2 dp at density 2.75 gives floor(5.5) = 5
        // px.
        verticalPadding = (int) Math.floor(verticalPaddingDp * cntx.getResources().getDisplayMetrics().density);
        edgePadding = (int) Math.floor(edgePaddingDp * cntx.getResources().getDisplayMetrics().density);

        Bitmap tmpBitmap = BitmapFactory.decodeResource(cntx.getResources(), DrawableResources.progress_base);
        // Canvas needs a mutable bitmap, so the decoded base is copied twice. One copy is the
        // drawing surface, and the other is a clean original that setProgress(0) copies again.
        drawBitmap = tmpBitmap.copy(Bitmap.Config.ARGB_8888, true);

        this.baseBitmap = tmpBitmap.copy(Bitmap.Config.ARGB_8888, true);

        InstaxUtil.recycleBitmap(tmpBitmap);

        leftEdge = BitmapFactory.decodeResource(cntx.getResources(), DrawableResources.progress_left);
        barFill = BitmapFactory.decodeResource(cntx.getResources(), DrawableResources.progress_fill);
        rightEdge = BitmapFactory.decodeResource(cntx.getResources(), DrawableResources.progress_right);

        setProgress(progress);
        System.gc();
    }

    public void recycleBitmaps()
    {
        InstaxUtil.recycleBitmap(drawBitmap);
        drawBitmap = null;

        InstaxUtil.recycleBitmap(baseBitmap);
        baseBitmap = null;

        InstaxUtil.recycleBitmap(leftEdge);
        leftEdge = null;

        InstaxUtil.recycleBitmap(barFill);
        barFill = null;

        InstaxUtil.recycleBitmap(rightEdge);
        rightEdge = null;

    }

    public int getMax(){
        return max;
    }

    public void setMax(int max)
    {
        // A zero or negative max falls back to 100.
        if(max > 0) {
            this.max = max;
        } else {
            this.max = 100;
        }
    }

    public void setProgress(int progress){
        // Drawing never clears drawBitmap, so only progress 0 restores the blank base by taking a
        // fresh copy of it.
        if(progress == 0){
            drawBitmap = null;
            System.gc();
            drawBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            this.setImageBitmap(drawBitmap);
        } else {
            int maxWidth = drawBitmap.getWidth();
            int usableWidth = maxWidth - edgePadding*2 - leftEdge.getWidth() - rightEdge.getWidth();
            // With a width of 300, edgePadding 4, caps 10 px each and progress 50 of 100:
            // usableWidth = 300 − 8 − 20 = 272, so fillWidth = 10 + 4 + 136 = 150.
            int fillWidth = leftEdge.getWidth() + edgePadding + (int) Math.floor(usableWidth * ((float)progress/(float)max));

            Canvas cv = new Canvas(drawBitmap);
            cv.drawBitmap(leftEdge, (float)edgePadding, (float)verticalPadding, null);

            if(progress > 0 && progress < max){
                Rect fillRecr = new Rect(leftEdge.getWidth() + edgePadding, verticalPadding, fillWidth, verticalPadding + barFill.getHeight());
                cv.drawBitmap(barFill, null, fillRecr, null);
            } else {
                Rect fillRecr = new Rect(leftEdge.getWidth(), verticalPadding, fillWidth, verticalPadding + barFill.getHeight());
                cv.drawBitmap(barFill, null, fillRecr, null);
            }

            // The right cap starts where the fill ends.
            cv.drawBitmap(rightEdge, (float)fillWidth, (float)verticalPadding, null);
            this.setImageBitmap(drawBitmap);
        }
    }
}
