/*
 * Keeps resource ids in mutable static fields: thirteen literal values, then five ids taken from
 * the generated R boolean entries when the class initializes.
 */
package app.ui;

import com.elsadex.instaxshare.R;

public abstract class ResourceGroupB {

	public static int resBLoA = 2131034114;
	public static int resBLoB = 2131034116;
	public static int resBLoC = 2131034117;
	public static int resBLoD = 2131034118;
	public static int resBLoE = 2131034120;
	public static int resBLoF = 2131034121;
	public static int resBLoG = 2131034122;
	public static int resBLoH = 2131034123;
	public static int resBLoI = 2131034124;
	public static int resBLoJ = 2131034125;
	public static int resBLoK = 2131034126;
	public static int resBLoL = 2131034127;
	public static int resBLoM = 2131034131;
	public static int splitTemplateEnabled = R.bool.splitTemplateEnabled;
	public static int pairTemplateEnabled = R.bool.pairTemplateEnabled;

	/**
	 * The fully qualified R here names the same class as the import, so these two read exactly
	 * like the unqualified entries around them.
	 */
	public static int printer_is_saved = com.elsadex.instaxshare.R.bool.printer_is_saved;
	public static int printer_is_reprinted = com.elsadex.instaxshare.R.bool.printer_is_reprinted;
	public static int is_default_template = R.bool.is_default_template;
}
