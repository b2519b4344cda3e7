/*
 * A text view that draws a template's text itself instead of using TextView rendering. setTemplate
 * stores the settings and the frame rectangle, and setSideLength sets the scale. drawLines runs
 * from onDraw, or with a null canvas to measure only. It splits the text into lines, aligns them
 * inside the frame, rotates the canvas, and draws each line as an outline and then a fill. After
 * drawLines, the getters report the first baseline, the left edge and width of the widest line,
 * and the line count.
 */
package Component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elsadex.instaxshare.PrintTemplate.HorizontalAlign;
import com.elsadex.instaxshare.PrintTemplate.Settings;
import com.elsadex.instaxshare.PrintTemplate.VerticalAlign;
import app.editor.NameCardTemplateUtil;

public class MyTemplateCustomTextView extends TextView {

	private float longerMeasureWidth = 0;
	private int lineNum;
	private final float defaultScale = 1.0f;
	private int frameWidth;
	private int frameHeight;
	private Rect frameBounds;
	private int sideLength;

	private float frameLeft;
	private float frameTop;
	private Settings templ = new Settings();
	private RectF tempRectF;
	private Paint paint;
	private Context context;
	private Rect clipBounds;

	public MyTemplateCustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		clipBounds = new Rect();
		tempRectF = new RectF();
	}

	/**
	 * Returns the left x for a line of the given width. LEFT uses the frame's left edge, RIGHT
	 * subtracts the width from the right edge, and CENTER centres the line. For example, frame
	 * left 100, frame width 200 and text width 60 give 200 - 30 = 170.
	 */
	private float hOffset(float measureTextWidth) {
		float offsetX = 0f;
		HorizontalAlign h = HorizontalAlign.values()[templ.getOffset().getTop()];
		if (h == HorizontalAlign.LEFT) {
			offsetX = frameBounds.left;
		} else if (h == HorizontalAlign.RIGHT) {
			offsetX = frameBounds.right - measureTextWidth;
		} else if (h == HorizontalAlign.CENTER) {
			offsetX = (frameBounds.left + frameWidth / 2)
					- measureTextWidth / 2f;
		} else {
			offsetX = frameBounds.left;
		}
		return offsetX;
	}

	/**
	 * Returns the first line's baseline. TOP puts the text top on the frame top, since
	 * fontMetrics.top is negative. BOTTOM puts the last baseline above the frame bottom and steps
	 * back one line height (bottom minus top) per extra line. CENTER centres the whole block.
	 */
	private float vOffset(FontMetrics fontMetrics, int measuredLines) {
		float offsetY = 0f;
		VerticalAlign v = VerticalAlign.values()[templ.getOffset().getLeft()];
		if (v == VerticalAlign.TOP) {
			offsetY = frameBounds.top + (-1f) * fontMetrics.top;
		} else if (v == VerticalAlign.BOTTOM) {
			offsetY = frameBounds.bottom - fontMetrics.bottom
					- (measuredLines - 1) * (fontMetrics.bottom - fontMetrics.top);
		} else if (v == VerticalAlign.CENTER) {
			offsetY = (frameBounds.top + frameHeight / 2)
					- (fontMetrics.bottom + fontMetrics.top) / 2f
					- (measuredLines - 1) * (fontMetrics.bottom - fontMetrics.top) / 2f;
		} else {
			offsetY = frameBounds.top;
		}
		return offsetY;
	}

	/**
	 * Draws the text lines; with a null canvas it only measures them.
	 */
	public void drawLines(Canvas canvas) {

		paint.setAntiAlias(true);

		// Text size scales with sideLength; for example, sideLength 800 and a letter spacing value
		// of 40 give size 40.
		float fontSize = (sideLength / 800f);
		float renderedTextSize = defaultScale
				* (templ.getTextStyle().getLetterSpacing() * fontSize);
		paint.setTypeface(Typeface.SANS_SERIF);
		if (templ.getTextStyle().getColor() == 1) {
			paint.setTextSkewX(-0.2f);
		} else if (templ.getTextStyle().getColor() == 2) {
			paint.setFakeBoldText(true);
		}
		paint.setTextSize(renderedTextSize);
		// measure
		FontMetrics m = paint.getFontMetrics();
		if (canvas != null) {
			canvas.getClipBounds(clipBounds);
		}

		int maxLinesInBounds = templ.getLayout().getRowCount();

		char[] chars = templ.getTextStyle().getFontFamily().toCharArray();
		int possibleLines = 1;
		for (char c : chars) {
			if (c == '\n') {
				possibleLines++;
			}
		}
		// possibleLines is the newline count plus one, but split drops trailing empty strings. So
		// for "A\n", possibleLines is 2 while array has 1 entry, and the loop's break stops at the
		// missing line.
		String[] array = templ.getTextStyle().getFontFamily().split("\n");
		int layoutLines = maxLinesInBounds;
		// The drawn line count is the smaller of the row count and the text's line count; for
		// example, row count 2 and "A\nB\nC" give 2.
		if (maxLinesInBounds > possibleLines) {
			layoutLines = possibleLines;
		}
		lineNum = layoutLines;

		int startDrawLines = 0;

		if (canvas != null) {
			// The canvas is rotated by the column count in degrees about the frame centre before
			// any line is drawn; measuring skips this.
			float angle = templ.getLayout().getColumnCount();

			canvas.rotate(angle, (frameBounds.left + frameBounds.right) / 2,
					(frameBounds.top + frameBounds.bottom) / 2);
		}
		frameTop = vOffset(m, lineNum);
		for (int i = startDrawLines; i < layoutLines; i++) {
			if (array.length - 1 < i) {
				break;
			}
			float measureTextWidth = paint.measureText(array[i]);
			float tempFrameLeft = hOffset(measureTextWidth);
			// frameLeft and longerMeasureWidth follow the widest line, starting from the first
			// line.
			if (i == 0) {
				longerMeasureWidth = measureTextWidth;
				frameLeft = tempFrameLeft;
			} else if (longerMeasureWidth < measureTextWidth) {
				longerMeasureWidth = measureTextWidth;
				frameLeft = tempFrameLeft;
			}

			// draw text
			float yLine = frameTop + i * (m.bottom - m.top);

			paint.setColor(NameCardTemplateUtil.getColorArgbWithAlpha(templ
					.getSizing().getHorizontalSpacing(), templ.getSizing().getVerticalSpacing()));
			// The outline pass runs before the fill pass, so the fill covers the outline's inner
			// half. Stroke width is the leading value taken as a percent of the text size.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(templ.getSizing().getLeading() / 100f * renderedTextSize);
			if (canvas != null) {
				canvas.drawText(array[i], tempFrameLeft,
						yLine, paint);
			}
			paint.setColor(NameCardTemplateUtil.getColorArgbWithAlpha(templ
					.getTextStyle().getFontWeight(), templ.getTextStyle().getFontSize()));
			paint.setStyle(Paint.Style.FILL);
			if (canvas != null) {
				canvas.drawText(array[i], tempFrameLeft, yLine, paint);
			}
		}
	}

	public void setTemplate(Settings template, Rect bounds) {
		templ = template;
		// Must be called before drawLines, which reads frameBounds and the frame sizes set here.
		frameBounds = bounds;
		frameHeight = bounds.bottom - bounds.top;
		frameWidth = bounds.right - bounds.left;
		super.setText(template.getTextStyle().getFontFamily());
		super.setHint("ヒント文字列");

	}

	public float getFrameLeft() {
		return frameLeft;
	}

	public float getFrameTop() {
		return frameTop;
	}

	public int getLineNum() {
		return lineNum;
	}

	public float getLongerMeasureWidth() {
		return longerMeasureWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is not called, so only drawLines draws the text.
		drawLines(canvas);
	}

	public void setSideLength(int sideLength) {
		this.sideLength = sideLength;
	}
}
