/*
 * Builds a vertical panel of a hex label, a horizontally scrolling row of colour swatches and an
 * alpha SeekBar, and reports the chosen colour through a Handler. Swatch clicks and user drags of
 * the bar update colorId or alpha and then call sendColor, which packs the current target, colour
 * ID and alpha into one message. setColor and setColorTarget only change what is shown, so loading
 * an item's colours sends no message back. Until initialize runs there are no swatches and no
 * handler, so a selection is shown on nothing and nothing is sent.
 */
package Component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elsadex.instaxshare.PrintTemplate;

import java.util.List;

import app.editor.NameCardTemplateUtil;
import app.model.GeometryOverlayView;
import app.model.TextFrameView;

/**
 * 色選択パネル。カラーテーブル（NameCardTemplateUtil）の色を並べ、選んだ色IDと透明度を
 * メッセージ 1117（obj: 対象, arg1: 色ID, arg2: 透明度）でハンドラへ送る。
 * initialize() を他の呼び出しより先に行うこと。
 */
public class ColorPickerView extends LinearLayout {

	/** 色設定の対象 */
	public enum ColorTarget {
		TEXT,
		BORDER,
		BACKGROUND
	}

	public static final int MSG_COLOR_CHANGED = 1117;

	private Handler handler;
	private ColorTarget colorTarget = ColorTarget.TEXT;
	/**
	 * Doubles as the swatch index: initialize tags each swatch with its table position, and
	 * showColor selects the swatch whose position equals this value.
	 */
	private int colorId;
	private int alpha = 255;
	private TextView colorText;
	private SeekBar seekAlpha;
	private LinearLayout swatches;
	private TextFrameView editItem;
	/**
	 * Raw list whose elements setColorTarget casts to GeometryOverlayView; an element of any other
	 * type throws ClassCastException there.
	 */
	private List presets;

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		colorText = new TextView(context);
		addView(colorText);
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		swatches = new LinearLayout(context);
		scroll.addView(swatches);
		addView(scroll);
		seekAlpha = new SeekBar(context);
		seekAlpha.setMax(255);
		seekAlpha.setProgress(alpha);
		seekAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setColor moves the bar with setProgress, which also calls this listener; the
				// fromUser check keeps such programmatic moves from sending a message.
				if (fromUser) {
					alpha = progress;
					sendColor();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		addView(seekAlpha);
	}

	/**
	 * 色見本を横一列に並べる。見本の一辺は width * scale / 色数（最小 1px）。
	 */
	public void initialize(double scale, Handler handler, int width, int height) {
		this.handler = handler;
		// Clearing first lets initialize run again without duplicating the row.
		swatches.removeAllViews();
		int count = NameCardTemplateUtil.getColorCount();
		// Example: width 720, scale 0.5 and 36 colours give 720 * 0.5 / 36 = 10 px squares. The
		// inner max avoids division by zero for an empty table, in which case the loop adds
		// nothing.
		int side = Math.max(1, (int) (width * scale / Math.max(1, count)));
		for (int i = 0; i < count; i++) {
			View swatch = new View(getContext());
			swatch.setBackgroundColor(NameCardTemplateUtil.getColorArgb(i));
			swatch.setTag(i);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorId = (Integer) v.getTag();
					showColor();
					sendColor();
				}
			});
			swatches.addView(swatch, new LinearLayout.LayoutParams(side, side));
		}
		showColor();
	}

	public void setColorTextVisibility(int visibility) {
		colorText.setVisibility(visibility);
	}

	public void setSeekAlphaVisibility(int visibility) {
		seekAlpha.setVisibility(visibility);
	}

	/**
	 * 対象を切り替え、編集中のテキスト枠があればその対象の現在の色を表示する。
	 * 背景は、枠の Grid の列番号と ID が一致する図形（presets）の色。
	 */
	public void setColorTarget(ColorTarget target) {
		colorTarget = target;
		// Without an edit item only the target changes; the label and swatches keep the previous
		// colour.
		if (editItem == null) {
			return;
		}
		PrintTemplate.Settings settings = editItem.getEditText();
		switch (target) {
			case TEXT:
				setColor(target, settings.getTextStyle().getFontWeight(), settings.getTextStyle().getFontSize());
				break;
			case BORDER:
				setColor(target, settings.getSizing().getHorizontalSpacing(), settings.getSizing().getVerticalSpacing());
				break;
			case BACKGROUND:
				if (presets == null) {
					break;
				}
				// Every preset whose padding equals the grid's column count calls setColor, so
				// with several matches the last one wins, and with none the display stays
				// unchanged.
				for (Object preset : presets) {
					PrintTemplate.Decoration geometry = ((GeometryOverlayView) preset).getEditGeometry();
					if (geometry.getPadding() == settings.getGrid().getColumns()) {
						setColor(target, geometry.getLineSpacing(), geometry.getGravity());
					}
				}
				break;
		}
	}

	public void setColor(ColorTarget target, int colorId, int alpha) {
		this.colorTarget = target;
		this.colorId = colorId;
		this.alpha = alpha;
		seekAlpha.setProgress(alpha);
		showColor();
	}

	public void setEditItem(TextFrameView item, List presets) {
		this.editItem = item;
		this.presets = presets;
		setColorTarget(colorTarget);
	}

	private void showColor() {
		// An out-of-range ID, such as a negative one, leaves the previous hex text in place while
		// the loop below still deselects every swatch.
		if (colorId >= 0 && colorId < NameCardTemplateUtil.getColorCount()) {
			colorText.setText(NameCardTemplateUtil.getColorHexString(colorId));
		}
		for (int i = 0; i < swatches.getChildCount(); i++) {
			swatches.getChildAt(i).setSelected(i == colorId);
		}
	}

	private void sendColor() {
		if (handler == null) {
			return;
		}
		Message message = Message.obtain();
		message.what = MSG_COLOR_CHANGED;
		message.obj = colorTarget;
		message.arg1 = colorId;
		message.arg2 = alpha;
		handler.sendMessage(message);
	}
}
