/*
 * Draws one decoration shape over a template: an open or closed path, a box around text, or an
 * oval. Stored coordinates become pixels by multiplying by strokeScale/800 and subtracting offset.
 * bind keeps the base decoration and draws from a new instance built from it, and setEditGeometry
 * swaps in another. saveEditedTmp snapshots the current one, so the two change checks can compare
 * base against edit and edit against snapshot. The AUTO_FRAME box takes its position from the
 * bound TextFrameView. bind or setEditGeometry must run before the first draw, because onDraw
 * reads editGeometry without a null check.
 */
package app.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

import app.editor.NameCardTemplateUtil;

import com.elsadex.instaxshare.PrintTemplate;

public class GeometryOverlayView extends ImageView {

	/**
	 * Per instance, so each bind sets offset and stroke scale for its own view only.
	 */
	private float offset;
	private int strokeScale;
	private PrintTemplate.Decoration baseGeometry;
	private PrintTemplate.Decoration editGeometry;
	private PrintTemplate.Decoration editedTmpGeometry = null;
	private TextFrameView textFrame = null;
	private Context context;

	public GeometryOverlayView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Only line spacing and gravity are compared, the two values onDraw passes to pick the paint
	 * color; the result is false until saveEditedTmp has run once.
	 */
	public boolean hasEditedTmpChange() {
		if (editedTmpGeometry == null) return false;
		if (editGeometry.getLineSpacing() != editedTmpGeometry.getLineSpacing()) return true;
		if (editGeometry.getGravity() != editedTmpGeometry.getGravity()) return true;
		return false;
	}

	/**
	 * Checks the same two fields as hasEditedTmpChange, but against the decoration given to bind;
	 * bind must run first, since baseGeometry starts out null.
	 */
	public boolean hasGeometryChange() {
		if (baseGeometry.getLineSpacing() != editGeometry.getLineSpacing()) return true;
		if (baseGeometry.getGravity() != editGeometry.getGravity()) return true;
		return false;
	}

	public void refresh() {
		invalidate();
	}

	public void saveEditedTmp() {
		editedTmpGeometry = new PrintTemplate.Decoration(editGeometry);
	}

	public void bind(PrintTemplate.Decoration baseGeometry, int strokeScale, float offset, TextFrameView textFrame) {
		this.baseGeometry = baseGeometry;
		this.strokeScale = strokeScale;
		this.offset = offset;
		this.textFrame = textFrame;
		// Edits go to a new instance built from the base, so setters on editGeometry do not reach
		// the baseGeometry object that hasGeometryChange compares against.
		editGeometry = new PrintTemplate.Decoration(baseGeometry);
		invalidate();
	}

	public void setEditGeometry(PrintTemplate.Decoration editGeometry) {
		this.editGeometry = editGeometry;
		invalidate();
	}

	public PrintTemplate.Decoration getEditGeometry() {
		return editGeometry;
	}

	public PrintTemplate.Decoration getEditedTmpGeometry() {
		return editedTmpGeometry;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (textFrame != null && textFrame.getTextView() != null) {
			textFrame.getTextView().drawLines(null);
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(NameCardTemplateUtil.getColorArgbWithAlpha(editGeometry.getLineSpacing(), editGeometry.getGravity()));
		// Stroke width scales like the points: with strokeScale 1600 and a stored width of 4, the
		// line is 1600 * 4 / 800 = 8 pixels.
		float strokeWidth = strokeScale * (editGeometry.getStrokeWidth() / 800.0f);
		// A fill value of 0 strokes only and 1 fills and strokes; any other value keeps Paint's
		// default style, with no stroke width set.
		if (editGeometry.getFillColor() == 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
		} else if (editGeometry.getFillColor() == 1) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(strokeWidth);
		}
		// The shape is picked by using the stroke color value as an index into FrameShape; a value
		// past the last constant throws ArrayIndexOutOfBoundsException.
		PrintTemplate.FrameShape shape = PrintTemplate.FrameShape.values()[editGeometry.getStrokeColor()];
		switch (shape) {
			case OPEN_PATH:
			{
				// Forced to stroke whatever the fill value is, so an open polyline is never
				// filled.
				paint.setStyle(Paint.Style.STROKE);
				Path path = new Path();
				// Points are a flat x, y list. With strokeScale 1600 and offset 10, the pair (400,
				// 200) maps to (790, 390). An odd count makes the loop read past the end.
				path.moveTo((float) (strokeScale * (editGeometry.getPoints().get(0) / 800.0) - offset), (float) (strokeScale * (editGeometry.getPoints().get(1) / 800.0) - offset));
				for (int i = 2; i < editGeometry.getPoints().size(); i += 2) {
					path.lineTo((float) (strokeScale * (editGeometry.getPoints().get(i) / 800.0) - offset), (float) (strokeScale * (editGeometry.getPoints().get(i + 1) / 800.0) - offset));
				}
				canvas.drawPath(path, paint);
			}
			break;
			case CLOSE_PATH:
			{
				Path path = new Path();
				path.moveTo((float) (strokeScale * (editGeometry.getPoints().get(0) / 800.0) - offset), (float) (strokeScale * (editGeometry.getPoints().get(1) / 800.0) - offset));
				for (int i = 2; i < editGeometry.getPoints().size(); i += 2) {
					path.lineTo((float) (strokeScale * (editGeometry.getPoints().get(i) / 800.0) - offset), (float) (strokeScale * (editGeometry.getPoints().get(i + 1) / 800.0) - offset));
				}
				// Closing joins the last point to the first, so with fill value 1 the enclosed
				// area is painted.
				path.close();
				canvas.drawPath(path, paint);
			}
			break;
			case AUTO_FRAME:
			{
				Paint textPaint = new Paint();
				textPaint.setAntiAlias(true);
				// Font metrics come from a paint sized from the text's letter spacing value scaled
				// by strokeScale/800, so the box height follows the text's line height.
				textPaint.setTextSize(textFrame.getEditText().getTextStyle().getLetterSpacing() * (strokeScale / 800.0f));
				Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
				float x0 = textFrame.getFrameLeft();
				float y0 = textFrame.getFrameTop();
				float y1 = fontMetrics.top;
				float y2 = fontMetrics.bottom;
				float px = (float) (strokeScale * (editGeometry.getPoints().get(0) / 800.0));
				float py = (float) (strokeScale * (editGeometry.getPoints().get(1) / 800.0));
				// top is negative, so one line spans bottom - top, and each extra line adds that
				// span again. With top -20, bottom 5 and 3 lines, the box runs from y0 - 20 to y0
				// + 55 before padding. Points 0 and 1 pad the box sideways and vertically, and
				// offset is not subtracted here.
				canvas.drawRect(new RectF(x0 - px, y0 + y1 - py, x0 + textFrame.getLongerMeasureWidth() + px, y0 + y2 + ((-1.0f) * y1 + y2) * (textFrame.getLineNum() - 1) + py), paint);
			}
			break;
			case CIRCLE:
			{
				// Points 0 to 3 are read as the left, top, right and bottom of the oval's bounding
				// box.
				canvas.drawOval(new RectF(
						(float) (strokeScale * (editGeometry.getPoints().get(0) / 800.0) - offset),
						(float) (strokeScale * (editGeometry.getPoints().get(1) / 800.0) - offset),
						(float) (strokeScale * (editGeometry.getPoints().get(2) / 800.0) - offset),
						(float) (strokeScale * (editGeometry.getPoints().get(3) / 800.0) - offset)),
						paint);
			}
			break;
			default:
				break;
		}
	}
}
