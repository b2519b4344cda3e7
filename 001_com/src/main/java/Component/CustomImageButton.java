/*
 * An image button whose pictures and size depend on a menu type and, for menu type 2, a second
 * menu type, both read from XML attributes or set through setters. Normal, pressed and disabled
 * drawables are stored first and turned into state-list drawables by buildButton, which sizes the
 * button from the screen width. Building happens on the first layout pass that reports a change,
 * or straight away from setImageResource and setImageResourceDrawable. The other setters only
 * store values, so menu types and images must be set before that first build to have any effect.
 * getButtonWidth repeats the width rules of buildButton.
 */
package Component;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.ui.ResourceGroupC;
import app.ui.ResourceGroupD;
import app.ui.StyleableResources;

import app.editor.InstaxUtil;

public class CustomImageButton extends ImageButton
{
    /**
     * Tag passed to InstaxUtil.logMessage when buildButton fails.
     */
    private final String logTag = "CustomImageButton";
    private Context context;
    private Drawable normalImage, pressImage, disableImage;
    private final double columnRatio = 4.0D;
    /**
     * Screen width is divided by this for menu type 2 buttons whose second menu type matches none
     * of the named cases: 1080 px gives 300.
     */
    private final double widthDivisor = 3.6;
    /**
     * Divisor used for second menu type 2: 1080 px gives 270.
     */
    private final double quarterDivisor = 4.0;

    /**
     * Menu type codes compared by index: [0] is the XML default, [1] selects the menu type 2
     * layout, and [2] selects the two-column layout.
     */
    private int[] menuTypes = { 1, 2, 3 };
    /**
     * Columns per screen width for buttons that are neither menu type 2 nor 3.
     */
    private int columnCount = 3;
    /**
     * Columns for menu type 3, so each button is half the screen wide.
     */
    private int innerColumnCount = 2;
    private int[] secondMenuTypes = { 0, 1, 2, 3 };
    /**
     * Stays Integer.MIN_VALUE for buttons built in code until setMenuType is called, which sends
     * buildButton to the three-column branch.
     */
    private int menuType = Integer.MIN_VALUE;
    private int secondMenuType = Integer.MIN_VALUE;
    /**
     * Set only after buildButton finishes without an exception, so onLayout retries on the next
     * changed layout if building threw.
     */
    private boolean imagesBuilt = false;

    public CustomImageButton(Context context)
    {
        super(context);
        this.context = context;
    }

    public CustomImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableResources.customImageButton);
        // Without the attribute the menu type is 1, which uses the column-based layout in
        // buildButton.
        menuType = typedArray.getInt(StyleableResources.customImageButtonMenuType, menuTypes[0]);
        // The second menu type matters only for menu type 2, so it is read only then, defaulting
        // to 1; otherwise it stays Integer.MIN_VALUE.
        if (menuType == menuTypes[1])
            secondMenuType = typedArray.getInt(StyleableResources.customImageButtonSecondMenuType, 1);
        normalImage = typedArray.getDrawable(StyleableResources.customImageButtonNormalImage);
        pressImage = typedArray.getDrawable(StyleableResources.customImageButtonPressImage);
        disableImage = typedArray.getDrawable(StyleableResources.customImageButtonDisableImage);
        // Recycled once every attribute has been read, since the TypedArray cannot be used
        // afterwards.
        typedArray.recycle();
    }

    // Shrinks the image to fit the button width of the current second menu type.
    private Drawable scaleDrawable(Drawable drawable)
    {
        // Stays null when no case applies or the bitmap already fits, which makes the method
        // return the original drawable untouched.
        BitmapDrawable scaledDrawable = null;
        // Assumes a BitmapDrawable; any other drawable, or a null one, throws here, and
        // buildButton catches and logs it.
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        double d;
        if (secondMenuType == secondMenuTypes[1])
        {
            // Target width is 81% of 24% of the screen width: 1080 px gives floor(259.2) = 259,
            // then 0.81 × 259 = 209.79.
            d = 0.81D * (int)Math.floor(this.context.getResources().getDisplayMetrics().widthPixels * 0.24);
            if (d < bitmap.getWidth())
            {
                // Both sides use one factor, keeping the aspect ratio: a 300×150 bitmap with a
                // target of 209.79 becomes 209×104 after flooring.
                double scale = d / bitmap.getWidth();
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.floor(bitmap.getWidth() * scale), (int) Math.floor(bitmap.getHeight() * scale), false);
                scaledDrawable = new BitmapDrawable(getResources(), bitmap);
            }
        } else if (secondMenuType == secondMenuTypes[2])
        {
            // Second menu type 2 uses 85% of a quarter of the screen width: 1080 px gives 0.85 ×
            // 270 = 229.5.
            d = 0.85 * (int)Math.floor(this.context.getResources().getDisplayMetrics().widthPixels / 4.0);
            if (d < bitmap.getWidth())
            {
                double scale = d / bitmap.getWidth();
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.floor(scale * bitmap.getWidth()), (int) Math.floor(scale * bitmap.getHeight()), false);
                scaledDrawable = new BitmapDrawable(getResources(), bitmap);
            }
        } else if (secondMenuType == secondMenuTypes[3])
        {
            // Second menu type 3 uses the same target as type 1.
            d = 0.81D * (int)Math.floor(this.context.getResources().getDisplayMetrics().widthPixels * 0.24);
            if (d < bitmap.getWidth())
            {
                double scale = d / bitmap.getWidth();
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.floor(scale * bitmap.getWidth()), (int) Math.floor(scale * bitmap.getHeight()), false);
                scaledDrawable = new BitmapDrawable(getResources(), bitmap);
            }
        }
        if (scaledDrawable == null)
            return drawable;
        return scaledDrawable;
    }

    private void buildButton()
    {
        try
        {
            Resources resources;
            StateListDrawable stateListDrawable;
            // Menu type 2 buttons get a fixed pixel width, a colour background that changes with
            // the selected state, and images scaled by scaleDrawable.
            if (menuType == menuTypes[1]) {
                double width;
                if (secondMenuType == secondMenuTypes[1]) {
                    width = Math.floor(this.context.getResources().getDisplayMetrics().widthPixels * 0.26 - 1.0);
                } else if (secondMenuType == secondMenuTypes[2]) {
                    width = Math.floor(this.context.getResources().getDisplayMetrics().widthPixels / quarterDivisor);
                } else if (secondMenuType == secondMenuTypes[3]) {
                    width = Math.floor(this.context.getResources().getDisplayMetrics().widthPixels * 0.26 - 1.0);
                }else {
                    width = Math.floor(this.context.getResources().getDisplayMetrics().widthPixels / widthDivisor);
                }
                // Full parent height (-1) and the computed width; this replaces any layout params
                // the button already had, so the parent must accept RelativeLayout params.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) width, -1);
                stateListDrawable = new StateListDrawable();
                // Uses the framework selected-state attribute: the first entry matches when the
                // button is not selected and the second when it is.
                stateListDrawable.addState(new int[] { -16842913 }, new ColorDrawable(this.context.getResources().getColor(ResourceGroupC.menuBackgroundNormal)));
                stateListDrawable.addState(new int[] { 16842913 }, new ColorDrawable(this.context.getResources().getColor(ResourceGroupC.menuBackgroundSelected)));
                setBackgroundDrawable(stateListDrawable);
                stateListDrawable = new StateListDrawable();
                // The pressed image is shown for the selected state, not the pressed state.
                stateListDrawable.addState(new int[] { -16842913 }, scaleDrawable(this.normalImage));
                stateListDrawable.addState(new int[] { 16842913 }, scaleDrawable(this.pressImage));
                setImageDrawable(stateListDrawable);
                setLayoutParams(layoutParams);
            } else {
                DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
                // Integer division, so the floor has no effect: 1080 px gives 540 for menu type 3
                // and 360 for every other value, including the unset default.
                int width = (int) ((menuType == menuTypes[2]) ? Math.floor(displayMetrics.widthPixels / this.innerColumnCount) : Math.floor(displayMetrics.widthPixels / this.columnCount));
                Bitmap backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), ResourceGroupD.menuButtonBackground);
                Bitmap selectedBackgroundBitmap = BitmapFactory.decodeResource(context.getResources(), ResourceGroupD.menuButtonBackgroundSelected);
                Bitmap backgroundCanvasBitmap = Bitmap.createBitmap(width, backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Bitmap selectedCanvasBitmap = Bitmap.createBitmap(width, selectedBackgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas backgroundCanvas = new Canvas(backgroundCanvasBitmap);
                Canvas selectedCanvas = new Canvas(selectedCanvasBitmap);
                Matrix matrix = new Matrix();
                // Stretches the background horizontally to the button width and keeps its height:
                // a 100 px wide background with width 540 is scaled 5.4 times.
                matrix.postScale(1.0f * width / backgroundBitmap.getWidth(), 1.0f);
                // Backgrounds are drawn only for menu type 3.
                if (menuType == menuTypes[2])
                {
                    backgroundCanvas.drawBitmap(backgroundBitmap, matrix, null);
                    selectedCanvas.drawBitmap(selectedBackgroundBitmap, matrix, null);
                }
                resources = this.context.getResources();
                // Each of the three images must be a BitmapDrawable; a missing disabled image also
                // throws and ends the build without setting imagesBuilt.
                Bitmap bmNormal = ((BitmapDrawable)this.normalImage).getBitmap();
                Bitmap bmPress = ((BitmapDrawable)this.pressImage).getBitmap();
                Bitmap bmDisable = ((BitmapDrawable)this.disableImage).getBitmap();
                // Reset so the background stretch is not combined with the image scale below.
                matrix.reset();
                // Every image is shrunk to two thirds of its size, so a 150×90 bitmap becomes
                // 100×60.
                matrix.setScale(0.6666667F, 0.6666667F);
                // Removes any background so only the state images show.
                setBackgroundDrawable(null);
                stateListDrawable = new StateListDrawable();
                // Entries use the framework enabled and selected states; the order matters because
                // the first matching entry wins, so any disabled state falls through to the third
                // image.
                stateListDrawable.addState(new int[] { 16842910, -16842913 }, new BitmapDrawable(resources, Bitmap.createBitmap(bmNormal, 0, 0, bmNormal.getWidth(), bmNormal.getHeight(), matrix, false)));
                stateListDrawable.addState(new int[] { 16842910, 16842913 }, new BitmapDrawable(resources, Bitmap.createBitmap(bmPress, 0, 0, bmPress.getWidth(), bmPress.getHeight(), matrix, false)));
                stateListDrawable.addState(new int[] { -16842910 }, new BitmapDrawable(resources, Bitmap.createBitmap(bmDisable, 0, 0, bmDisable.getWidth(), bmDisable.getHeight(), matrix, false)));
                setImageDrawable(stateListDrawable);
            }
            imagesBuilt = true;
        } catch (Exception e) {
            // Any exception is logged rather than thrown, which leaves the button without built
            // images and imagesBuilt false.
            InstaxUtil.logMessage(logTag, "カスタムボタンの作成中に例外発生", e, true);
        }
    }

    public void loadNormalImage(String imageName, Rect rect)
    {
        // Replaces the stored normal image; it appears only on the next buildButton.
        Bitmap bitmap = InstaxUtil.createButtonBitmapFromFile(getResources(), imageName, rect, 1.4F);
        this.normalImage = new BitmapDrawable(this.context.getResources(), bitmap);
    }

    public void loadPressImage(String imageName, Rect rect)
    {
        // Like loadNormalImage, but for the pressed or selected image.
        Bitmap bitmap = InstaxUtil.createButtonBitmapFromFile(getResources(), imageName, rect, 1.4F);
        this.pressImage = new BitmapDrawable(this.context.getResources(), bitmap);
    }

    /**
     * Reports the width from the same screen width and menu types. With 1080 px, this is 279 for
     * secondMenuType 1 or 3, 270 for secondMenuType 2, 300 for other menuType 2 buttons, 540 for
     * menuType 3, and 360 otherwise.
     */
    public int getButtonWidth()
    {
        // Must follow the same rules as buildButton; changing one without the other makes the
        // reported width differ from the laid-out width.
        double lWidth;
        if (menuType == menuTypes[1])
        {
            if (secondMenuType == secondMenuTypes[1] || secondMenuType == secondMenuTypes[3])
                lWidth = Math.floor(this.context.getResources().getDisplayMetrics().widthPixels * 0.26 - 1.0);
            else if (secondMenuType == secondMenuTypes[2])
                lWidth = Math.floor(this.context.getResources().getDisplayMetrics().widthPixels / this.quarterDivisor);
            else
                lWidth = Math.floor(this.context.getResources().getDisplayMetrics().widthPixels / this.widthDivisor);
        }else
            lWidth = Math.floor(this.context.getResources().getDisplayMetrics().widthPixels / ((menuType == menuTypes[2]) ? this.innerColumnCount : this.columnCount));
        return (int)lWidth;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Builds once, on the first layout whose bounds changed, because the sizes depend on the
        // display metrics and on the types set before layout.
        if ((changed) && (!this.imagesBuilt))
        {
            buildButton();
            if (menuType == menuTypes[1]) {
                int selectedSecondType = secondMenuTypes[1];
            }
        }
    }

    public void setDisableImageDrawable(Drawable drawable)
    {
        // Stored only; takes effect on the next buildButton.
        this.disableImage = drawable;
    }

    public void setDisableImageDrawable(int resId)
    {
        // Builds the disabled image with InstaxUtil.createTallButtonBitmap at factor 1.4; shown
        // only after the next build.
        Bitmap bitmap = InstaxUtil.createTallButtonBitmap(getResources(), resId, 1.4F);
        this.disableImage = new BitmapDrawable(this.context.getResources(), bitmap);
    }

    public void setFilterImageDrawable(int[] resIds)
    {
        // Reads exactly the first two ids as normal and pressed images, so the array needs at
        // least two entries.
        Bitmap normalBitmap = InstaxUtil.createButtonBitmap(getResources(), resIds[0], 1.4F);
        this.normalImage = new BitmapDrawable(this.context.getResources(), normalBitmap);
        Bitmap pressBitmap = InstaxUtil.createButtonBitmap(getResources(), resIds[1], 1.4F);
        this.pressImage = new BitmapDrawable(this.context.getResources(), pressBitmap);
    }

    @Override
    public void setImageResource(int resId)
    {
        // One resource is used for all three states, so the look no longer changes with selection
        // or enabling.
        normalImage = this.context.getResources().getDrawable(resId);
        pressImage = this.context.getResources().getDrawable(resId);
        this.disableImage = this.context.getResources().getDrawable(resId);
        // Rebuilds at once, whether or not a build already happened, so the menu types must
        // already be set.
        buildButton();
    }

    public void setImageResourceDrawable(Drawable drawable)
    {
        this.normalImage = drawable;
        this.pressImage = drawable;
        this.disableImage = drawable;
        // Same as setImageResource but with a ready drawable, which must be a BitmapDrawable for
        // the build to succeed.
        buildButton();
    }

    public void setMenuType(int menuType)
    {
        // Not applied until the next buildButton.
        this.menuType = menuType;
    }

    public void setNormalImageDrawable(Drawable drawable)
    {
        this.normalImage = drawable;
    }

    public void setNormalImageDrawable(int resId)
    {
        // The same tall-bitmap builder and factor as the disabled image.
        Bitmap bitmap = InstaxUtil.createTallButtonBitmap(getResources(), resId, 1.4F);
        this.normalImage = new BitmapDrawable(this.context.getResources(), bitmap);
    }

    public void setPressImageDrawable(Drawable drawable)
    {
        this.pressImage = drawable;
    }

    public void setPressImageDrawable(int resId)
    {
        Bitmap bitmap = InstaxUtil.createTallButtonBitmap(getResources(), resId, 1.4F);
        this.pressImage = new BitmapDrawable(this.context.getResources(), bitmap);
    }

    public void setSecondMenuType(int secondMenuType)
    {
        // Used only by menu type 2 buttons, at the next build.
        this.secondMenuType = secondMenuType;
    }
}
