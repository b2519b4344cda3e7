/*
 * Groups resource ids in static fields that any code can read or overwrite, because none is final.
 * Thirty-five ids are written as integer literals and nine are copied from the generated R color
 * entries. The abstract class has no other members, so it serves only as a namespace reached by
 * field name.
 */
package app.ui;

import com.elsadex.instaxshare.R;

public abstract class ResourceGroupC {

	/**
	 * Every Up literal is larger than every Lo literal, and each run ascends by letter, so no two
	 * literal fields in this class share a value.
	 */
	public static int resCUpA = 2131099837;
	public static int resCUpB = 2131099838;
	public static int resCUpC = 2131099839;
	public static int resCUpD = 2131099840;
	public static int resCUpE = 2131099841;
	public static int resCUpF = 2131099842;
	public static int resCUpG = 2131099844;
	public static int resCUpH = 2131099845;
	public static int resCUpI = 2131099851;
	public static int resCLoA = 2131099681;
	public static int resCLoB = 2131099702;
	public static int resCLoC = 2131099739;
	public static int resCLoD = 2131099744;
	public static int resCLoE = 2131099761;
	public static int resCLoF = 2131099791;
	public static int resCLoG = 2131099792;
	public static int resCLoH = 2131099793;
	public static int resCLoI = 2131099794;
	public static int resCLoJ = 2131099795;
	public static int resCLoK = 2131099796;
	public static int resCLoL = 2131099797;
	public static int resCLoM = 2131099798;
	public static int resCLoN = 2131099799;
	public static int resCLoO = 2131099800;
	public static int resCLoP = 2131099801;
	public static int resCLoQ = 2131099802;
	public static int resCLoR = 2131099803;
	public static int resCLoS = 2131099804;
	public static int resCLoT = 2131099808;
	public static int resCLoU = 2131099809;
	public static int resCLoV = 2131099810;
	public static int resCLoW = 2131099826;
	public static int resCLoX = 2131099834;
	public static int resCLoY = 2131099835;
	public static int resCLoZ = 2131099836;

	/**
	 * These nine read R.color, so they follow whatever ids the R class holds, unlike the fixed
	 * literals above. The first two use the qualified name for the same class.
	 */
	public static int dialog_gray = com.elsadex.instaxshare.R.color.dialog_gray;
	public static int dialog_list_item_selector = com.elsadex.instaxshare.R.color.dialog_list_item_selector;
    public static int labelNormal = R.color.labelNormal;
    public static int labelSelected = R.color.labelSelected;
    public static int menuBackgroundNormal = R.color.menuBackgroundNormal;
    public static int menuBackgroundSelected = R.color.menuBackgroundSelected;
	public static int textNormal = R.color.textNormal;
	public static int textOption = R.color.textOption;
	public static int textPressed = R.color.textPressed;
}
