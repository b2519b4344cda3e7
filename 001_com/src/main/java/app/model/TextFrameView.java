/*
 * Shows one editable text block of a print template with an image frame around it, inflated from a
 * layout into this RelativeLayout. bind keeps the given settings as the default and edits a new
 * instance built from them. It also turns the stored layout box into a pixel rect scaled by
 * printSize/800 and rotates its corners. Later settings arrive through updateEditText or
 * applyEditText, and saveEditedTmp snapshots them. The two change checks compare the current
 * settings against the default and against that snapshot. GeometryOverlayView reads this view's
 * frame position, line count and width to draw a box around the text.
 */
package app.model;

import Component.MyTemplateCustomTextView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.editor.InstaxUtil;
import app.ui.DrawableIds;
import app.ui.LayoutIds;
import app.ui.ViewIds;

import com.elsadex.instaxshare.PrintTemplate;

public class TextFrameView extends RelativeLayout {

	private PrintTemplate.Settings defaultEditText;
	private PrintTemplate.Settings editText;
	private MyTemplateCustomTextView textView;
	private ImageView frameView;
	private RelativeLayout textContainer;
	private String tag = "MyTemplateCustomView";
	private Rect rect;
	Context context;
	/**
	 * Holds the top-left and bottom-right corners of the frame after rotation, as x, y, x, y; bind
	 * fills it.
	 */
	private float[] rectEditFrame = new float[4];
	private PrintTemplate.Settings editedTmp = null;
	private boolean selected = false;

	public TextFrameView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(context).inflate(LayoutIds.templateCustomView, this);
		textContainer = findViewById(ViewIds.textContainer);
		textView = findViewById(ViewIds.templateTextView);
		frameView = findViewById(ViewIds.frameView);
	}

	/**
	 * Compares eight fields between the current and default settings. Call it only after bind,
	 * since both start out null. Font family is compared with equals, so a null there throws.
	 */
	public boolean isDefaultChanged() {
		if (!defaultEditText.getTextStyle().getFontFamily().equals(editText.getTextStyle().getFontFamily())) return true;
		if (defaultEditText.getTextStyle().getLetterSpacing() != editText.getTextStyle().getLetterSpacing()) return true;
		if (defaultEditText.getTextStyle().getFontWeight() != editText.getTextStyle().getFontWeight()) return true;
		if (defaultEditText.getTextStyle().getColor() != editText.getTextStyle().getColor()) return true;
		if (defaultEditText.getSizing().getHorizontalSpacing() != editText.getSizing().getHorizontalSpacing()) return true;
		if (defaultEditText.getSizing().getVerticalSpacing() != editText.getSizing().getVerticalSpacing()) return true;
		if (defaultEditText.getOffset().getLeft() != editText.getOffset().getLeft()) return true;
		if (defaultEditText.getOffset().getTop() != editText.getOffset().getTop()) return true;
		return false;
	}

	/**
	 * Checks the same eight fields against the saveEditedTmp snapshot; it returns false before any
	 * snapshot exists.
	 */
	public boolean isEditedTmpChanged() {
		if (editedTmp == null) return false;
		if (!editText.getTextStyle().getFontFamily().equals(editedTmp.getTextStyle().getFontFamily())) return true;
		if (editText.getTextStyle().getLetterSpacing() != editedTmp.getTextStyle().getLetterSpacing()) return true;
		if (editText.getTextStyle().getFontWeight() != editedTmp.getTextStyle().getFontWeight()) return true;
		if (editText.getTextStyle().getColor() != editedTmp.getTextStyle().getColor()) return true;
		if (editText.getSizing().getHorizontalSpacing() != editedTmp.getSizing().getHorizontalSpacing()) return true;
		if (editText.getSizing().getVerticalSpacing() != editedTmp.getSizing().getVerticalSpacing()) return true;
		if (editText.getOffset().getLeft() != editedTmp.getOffset().getLeft()) return true;
		if (editText.getOffset().getTop() != editedTmp.getOffset().getTop()) return true;
		return false;
	}

	public void saveEditedTmp() {
		editedTmp = new PrintTemplate.Settings(editText);
	}

	public void bind(PrintTemplate.Settings editText, int printSize, float offsetEditMini) {
		// The caller's object is kept as the default and a new instance built from it is edited,
		// so isDefaultChanged compares against a fixed reference.
		defaultEditText = editText;
		this.editText = new PrintTemplate.Settings(editText);
		textView.setText(this.editText.getTextStyle().getFontFamily());
		textView.setTextSize(this.editText.getTextStyle().getLetterSpacing());
		textView.setSideLength(printSize);
		// Stored values are scaled by printSize/800. A depth of 400 with printSize 1000 gives a
		// width of 500, and a width value of 100 with offset 10 gives left = 125 - 10 = 115.
		int nfw = (int) ((editText.getLayout().getDepth() / 800.0f) * printSize);
		int nfh = (int) ((editText.getLayout().getAspect() / 800.0f) * printSize);
		int nfl = (int) ((editText.getLayout().getWidth() / 800.0f) * printSize - offsetEditMini);
		int nft = (int) ((editText.getLayout().getHeight() / 800.0f) * printSize - offsetEditMini);
		rect = new Rect(nfl, nft, nfl + nfw, nft + nfh);
		Matrix m = new Matrix();
		// The rotation angle in degrees comes from the column count and turns around the rect's
		// center; integer halving rounds the center down.
		m.postRotate(this.editText.getLayout().getColumnCount(), nfl + nfw / 2, nft + nfh / 2);
		float[] dst = new float[4];
		dst[0] = nfl;
		dst[1] = nft;
		dst[2] = nfl + nfw;
		dst[3] = nft + nfh;
		// mapPoints reads the four floats as two points, so rectEditFrame ends up holding the
		// rotated corners.
		m.mapPoints(rectEditFrame, dst);
		RelativeLayout.LayoutParams params = new LayoutParams(nfw, nfh);
		frameView.setLayoutParams(params);
		frameView.setTranslationX(nfl);
		frameView.setTranslationY(nft);
		frameView.setRotation(this.editText.getLayout().getColumnCount());
		// The frame starts hidden; setVisibilityFrame is what shows it.
		frameView.setVisibility(View.INVISIBLE);
		textView.setTemplate(this.editText, rect);
	}

	public void updateEditText(PrintTemplate.Settings src) {
		// Stores the passed object itself, so later changes made by the caller show up here; the
		// text is laid out again inside the rect from bind.
		editText = src;
		textView.setTemplate(editText, rect);
	}

	public void applyEditText(PrintTemplate.Settings src) {
		editText = src;
		textView.setTemplate(editText, rect);
	}

	public PrintTemplate.Settings getDefaultEditText() {
		return defaultEditText;
	}

	public PrintTemplate.Settings getEditText() {
		return editText;
	}

	public PrintTemplate.Settings getEditedTmp() {
		return editedTmp;
	}

	public float getFrameLeft() {
		return textView.getFrameLeft();
	}

	public float getFrameTop() {
		return textView.getFrameTop();
	}

	public int getLineNum() {
		return textView.getLineNum();
	}

	public float getLongerMeasureWidth() {
		return textView.getLongerMeasureWidth();
	}

	public Rect getRect() {
		return rect;
	}

	public float[] getRectEditFrame() {
		// Returns the internal array, so a caller that writes to it changes this view's stored
		// corners.
		return rectEditFrame;
	}

	public MyTemplateCustomTextView getTextView() {
		return textView;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	public void setEnableFrame(boolean show) {
		// Swaps the frame background between the enabled and disabled drawables; visibility is
		// left unchanged.
		Drawable drawable;
		if (show) {
			drawable = InstaxUtil.getDrawableCompat(getResources(), DrawableIds.frameEnabled);
		} else {
			drawable = InstaxUtil.getDrawableCompat(getResources(), DrawableIds.frameDisabled);
		}
		frameView.setBackground(drawable);
	}

	public void setIsSelected(boolean selected) {
		this.selected = selected;
	}

	public void setVisibilityFrame(int visibility) {
		frameView.setVisibility(visibility);
	}
}
