/*
 * Holder for one edit entry: style, filter kind, origin, extent and label come from the
 * constructor; index stays 0 until a caller sets it.
 */
package app.model;

import com.elsadex.instaxshare.i2fdia.EnhanceMode;

public class EditElement {

	public EnhanceMode style;
	public FilterType kind;
	public int originX;
	public int originY;
	public int extent;
	public String label;
	public int index;

	public EditElement(EnhanceMode style, FilterType kind, int originX, int originY, int extent, String label) {

		this.style = style;
		this.kind = kind;
		this.originX = originX;
		this.originY = originY;
		this.extent = extent;
		this.label = label;
	}
}
