/*
 * Holds resource ids as public static fields, five as fixed literals and four copied from the
 * generated R array entries, all readable without an instance.
 */
package app.ui;

import com.elsadex.instaxshare.R;

public abstract class ResourceGroupA {

	public static int resALoA = 2130903040;
	public static int resALoB = 2130903041;
	public static int resALoC = 2130903042;
	public static int resALoD = 2130903043;
	public static int resALoE = 2130903046;
	public static int button_colors = R.array.button_colors;
	public static int page_sizes = R.array.page_sizes;
	public static int template_ids = R.array.template_ids;
	public static int templateInfoKeys = R.array.required_tags;
}
