/*
 * A font panel view that inflates its own controls and lets the user pick a font size with a seek
 * bar and an alignment with two groups of three buttons, one group vertical and one horizontal. It
 * reports each change to a Handler. initialize must run first, because it inflates the layout,
 * stores the handler and looks up every control that the listeners and setFontState use. Size and
 * alignment live in fontSize and alignment, and sendUpdateMessage packs both into one message
 * after each seek or button event. setFontState loads a saved state back into the controls.
 */
package Component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elsadex.instaxshare.PrintTemplate.HorizontalAlign;
import com.elsadex.instaxshare.PrintTemplate.VerticalAlign;
import res.Ids;
import res.Layouts;
import app.editor.InstaxUtil;

public class FontFormatPanelLayout extends LinearLayout {
	private Context context;
	private Handler handler;
	private SeekBar seekBar;
	private TextView sizeText;
	private ImageButton alignTopButton;
	private ImageButton alignMiddleButton;
	private ImageButton alignBottomButton;
	private ImageButton alignLeftButton;
	private ImageButton alignHCenterButton;
	private ImageButton alignRightButton;
	/**
	 * Sizes run from FONT_MIN_SIZE to FONT_MAX_SIZE, but the seek bar holds the size minus
	 * FONT_MIN_SIZE, so its progress range is 0 to 495.
	 */
	private static final int FONT_MAX_SIZE = 500;
	private static final int FONT_MIN_SIZE = 5;
	private int fontSize = FONT_MIN_SIZE;
	/**
	 * Both alignment listeners share this object, and it is sent as msg.obj. Clicks change it in
	 * place, while setFontState swaps in a new instance.
	 */
	private TextAlignment alignment = new TextAlignment(VerticalAlign.CENTER,
			HorizontalAlign.CENTER);

	public FontFormatPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Mutable pair of vertical and horizontal alignment; the constructor overwrites both field
	 * defaults.
	 */
	public class TextAlignment {
		private VerticalAlign verticalAlign = VerticalAlign.CENTER;
		private HorizontalAlign horizontalAlign = HorizontalAlign.LEFT;

		public TextAlignment(VerticalAlign verticalAlign,
				HorizontalAlign horizontalAlign) {
			super();
			this.verticalAlign = verticalAlign;
			this.horizontalAlign = horizontalAlign;
		}

		public HorizontalAlign getHorizontalAlign() {
			return horizontalAlign;
		}

		public VerticalAlign getVerticalAlign() {
			return verticalAlign;
		}

		public void setHorizontalAlign(HorizontalAlign horizontalAlign) {
			this.horizontalAlign = horizontalAlign;
		}

		public void setVerticalAlign(VerticalAlign verticalAlign) {
			this.verticalAlign = verticalAlign;
		}
	}

	private class SizeSeekListener implements SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (seekBar.getId() == Ids.fontSizeSeekBar) {
				// Progress is offset by the minimum, so progress 0 gives size 5 and progress 495
				// gives 500.
				int size = seekBar.getProgress() + FONT_MIN_SIZE;

				fontSize = size;

				updateSizeText();
			}
			// Runs outside the id check, so a message is sent even when the id does not match.
			sendUpdateMessage();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	private class VerticalAlignListener implements OnClickListener {
		public void onClick(View v) {
			// All three vertical buttons are cleared first, so at most one stays selected. A click
			// from a view with another id leaves none selected but still sends a message.
			alignTopButton.setSelected(false);
			alignMiddleButton.setSelected(false);
			alignBottomButton.setSelected(false);
			int viewId = v.getId();

			if (viewId == Ids.alignTopButton) {
				alignment.setVerticalAlign(VerticalAlign.TOP);
				alignTopButton.setSelected(true);
			} else if (viewId == Ids.alignMiddleButton) {
				alignment.setVerticalAlign(VerticalAlign.CENTER);
				alignMiddleButton.setSelected(true);
			} else if (viewId == Ids.alignBottomButton) {
				alignment.setVerticalAlign(VerticalAlign.BOTTOM);
				alignBottomButton.setSelected(true);
			}
			sendUpdateMessage();
		}
	}

	private class HorizontalAlignListener implements OnClickListener {
		public void onClick(View v) {
			// Same scheme as the vertical group: clear all three, select the clicked one, then
			// notify.
			alignLeftButton.setSelected(false);
			alignHCenterButton.setSelected(false);
			alignRightButton.setSelected(false);
			int viewId = v.getId();

			if (viewId == Ids.alignLeftButton) {
				alignment.setHorizontalAlign(HorizontalAlign.LEFT);
				alignLeftButton.setSelected(true);
			} else if (viewId == Ids.alignCenterButton) {
				alignment.setHorizontalAlign(HorizontalAlign.CENTER);
				alignHCenterButton.setSelected(true);
			} else if (viewId == Ids.alignRightButton) {
				alignment.setHorizontalAlign(HorizontalAlign.RIGHT);
				alignRightButton.setSelected(true);
			}
			sendUpdateMessage();
		}
	}

	private class TextClickListener implements OnClickListener {

		public void onClick(View v) {
			// initialize hides the size text's cursor, and a tap shows it.
			sizeText.setCursorVisible(true);
		}
	}

	private void sendUpdateMessage() { // UI change will force update
		Message msg;
		// The receiver gets both values in one update: the alignment as obj and the size as arg1.
		// handler is null until initialize runs, so an earlier call throws NullPointerException.
		msg = Message.obtain();
		msg.what = 1118;
		msg.obj = alignment;
		msg.arg1 = fontSize;
		handler.sendMessage(msg);
	}

	/*
	 * View content modifiers
	 */
	private void initSeekBar(float maxSize, float minSize) {
		if (InstaxUtil.isSupported()) {
			seekBar.setSplitTrack(false);
		}
		// The maximum is the width of the size range, which matches the minimum offset used by
		// SizeSeekListener and setFontState.
		seekBar.setMax(FONT_MAX_SIZE - FONT_MIN_SIZE);

		seekBar.setOnSeekBarChangeListener(new SizeSeekListener());
	}

	private void updateAlignButtons(VerticalAlign vertical,
			HorizontalAlign horizontal) {
		alignTopButton.setSelected(false);
		alignMiddleButton.setSelected(false);
		alignBottomButton.setSelected(false);
		alignLeftButton.setSelected(false);
		alignHCenterButton.setSelected(false);
		alignRightButton.setSelected(false);

		// Selection is rebuilt from scratch: all six buttons are cleared above, then one button
		// per group is set for the matching value.
		switch (vertical) {
		case TOP:
			alignTopButton.setSelected(true);
			break;
		case CENTER:
			alignMiddleButton.setSelected(true);
			break;
		case BOTTOM:
			alignBottomButton.setSelected(true);
			break;
		}
		switch (horizontal) {
		case LEFT:
			alignLeftButton.setSelected(true);
			break;
		case CENTER:
			alignHCenterButton.setSelected(true);
			break;
		case RIGHT:
			alignRightButton.setSelected(true);
			break;
		}
	}

	private void updateSizeText() {
		sizeText.setText(String.valueOf(fontSize));
	}

	private void initControls(float maxSize, float minSize) {
		initSeekBar(maxSize, minSize);
		updateSizeText();
	}

	public void initialize(Handler handler, int minFontSize, int maxFontSize) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(Layouts.fontFormatPanel, this);

		this.handler = handler;

		// The panel label is 12sp, or 16sp on large screens.
		float textSize = 12f;
		if (InstaxUtil.isLargeScreen(getResources())) {
			textSize = 16f;
		}

		((TextView) findViewById(Ids.panelLabel)).setTextSize(
				TypedValue.COMPLEX_UNIT_SP, textSize);

		seekBar = ((SeekBar) findViewById(Ids.fontSizeSeekBar));
		sizeText = (TextView) findViewById(Ids.fontSizeText);
		alignTopButton = (ImageButton) findViewById(Ids.alignTopButton);
		alignMiddleButton = (ImageButton) findViewById(Ids.alignMiddleButton);
		alignBottomButton = (ImageButton) findViewById(Ids.alignBottomButton);
		alignLeftButton = (ImageButton) findViewById(Ids.alignLeftButton);
		alignHCenterButton = (ImageButton) findViewById(Ids.alignCenterButton);
		alignRightButton = (ImageButton) findViewById(Ids.alignRightButton);

		// Each button gets its own listener instance. The listeners keep no state of their own and
		// act on the panel's shared fields.
		alignTopButton.setOnClickListener(new VerticalAlignListener());
		alignMiddleButton.setOnClickListener(new VerticalAlignListener());
		alignBottomButton.setOnClickListener(new VerticalAlignListener());

		alignLeftButton.setOnClickListener(new HorizontalAlignListener());
		alignHCenterButton.setOnClickListener(new HorizontalAlignListener());
		alignRightButton.setOnClickListener(new HorizontalAlignListener());

		// Runs after the view lookups because initSeekBar and updateSizeText use seekBar and
		// sizeText.
		initControls(maxFontSize, minFontSize);
		sizeText.setCursorVisible(false);
		sizeText.setOnClickListener(new TextClickListener());
	}

	/** Applies the given font size and alignment to the controls. */
	public void setFontState(int size, VerticalAlign vertical,
			HorizontalAlign horizontal) {
		// When the value actually changes, setting the progress below fires SizeSeekListener. It
		// sets fontSize from the progress and sends an update message before updateSizeText runs.
		fontSize = size;
		alignment = new TextAlignment(vertical, horizontal);
		updateAlignButtons(vertical, horizontal);
		seekBar.setProgress(fontSize - FONT_MIN_SIZE);
		updateSizeText();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false means the panel never intercepts, so touches reach the seek bar, buttons
		// and size text.
		return false;
	}
}
