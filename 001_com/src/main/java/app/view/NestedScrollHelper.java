/*
 * Tracks the nested-scroll axes accepted for touch and non-touch input separately and reports
 * their union. The view passed to the constructor is not kept.
 */
package app.view;

import android.view.View;
import android.view.ViewGroup;

public class NestedScrollHelper {
	private int touchAxes;
	private int nonTouchAxes;

	public NestedScrollHelper(ViewGroup view) {
	}
	
	public int getScrollAxes() {
		// The two fields are combined with bitwise OR, so an axis active for either input type
		// counts; for example, touch 2 and non-touch 1 give 3.
		return touchAxes | nonTouchAxes;
	}
	
	public void startNestedScroll(View child, View target, int axes) {
		// startNestedScroll always records the axes as touch input, using type 0.
		setScrollAxes(child, target, axes, 0);
	}

	// type 1 は非タッチ入力、それ以外はタッチ入力
	public void setScrollAxes(View child, View target, int axes, int type) {
		if (type == 1) {
			nonTouchAxes = axes;
		} else {
			touchAxes = axes;
		}
	}

	public void stopNestedScroll(View target, int type) {
		if (type == 1) {
			nonTouchAxes = 0;
		} else {
			touchAxes = 0;
		}
	}

}
