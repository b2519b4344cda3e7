/*
 * Collects resource ids in one abstract class of public static int fields that callers read
 * directly by name. The first block is 137 fixed integer literals in six named runs. The last
 * block copies twenty ids from the generated R drawable entries when the class initializes. No
 * field is final and nothing here checks a value, so reassigning a field at runtime changes what
 * every later reader sees.
 */
package app.ui;

import com.elsadex.instaxshare.R;

public abstract class ResourceGroupD {

	/**
	 * The Up run ascends from A to Z, and its values lie above every Lo value and below every Lo0
	 * value.
	 */
	public static int resDUpA = 2131231221;
	/**
	 * Fields with a 0 or 1 suffix sit in separate ranges: Lo0 follows the Up run, Up0 follows Lo0,
	 * Lo1 follows Up0, and Up1 comes last, so every literal in this class is distinct.
	 */
	public static int resDUpA0 = 2131231513;
	public static int resDUpA1 = 2131231776;
	public static int resDUpB = 2131231222;
	public static int resDUpB0 = 2131231525;
	public static int resDUpB1 = 2131231777;
	public static int resDUpC = 2131231223;
	public static int resDUpC0 = 2131231526;
	public static int resDUpC1 = 2131231778;
	public static int resDUpD = 2131231224;
	public static int resDUpD0 = 2131231527;
	public static int resDUpD1 = 2131231779;
	public static int resDUpE = 2131231230;
	public static int resDUpE0 = 2131231528;
	public static int resDUpE1 = 2131231780;
	public static int resDUpF = 2131231231;
	public static int resDUpF0 = 2131231529;
	public static int resDUpF1 = 2131231781;
	public static int resDUpG = 2131231232;
	public static int resDUpG0 = 2131231530;
	public static int resDUpG1 = 2131231782;
	/**
	 * resDUpG1 is the last Up1 field, so from H onward the Up letters have only a 0-suffixed
	 * partner, while each Lo letter has both.
	 */
	public static int resDUpH = 2131231233;
	public static int resDUpH0 = 2131231531;
	public static int resDUpI = 2131231234;
	public static int resDUpI0 = 2131231532;
	public static int resDUpJ = 2131231238;
	public static int resDUpJ0 = 2131231533;
	public static int resDUpK = 2131231255;
	public static int resDUpK0 = 2131231536;
	public static int resDUpL = 2131231256;
	public static int resDUpL0 = 2131231537;
	public static int resDUpM = 2131231315;
	public static int resDUpM0 = 2131231538;
	public static int resDUpN = 2131231317;
	public static int resDUpN0 = 2131231539;
	public static int resDUpO = 2131231318;
	public static int resDUpO0 = 2131231540;
	public static int resDUpP = 2131231323;
	public static int resDUpP0 = 2131231541;
	public static int resDUpQ = 2131231324;
	public static int resDUpQ0 = 2131231542;
	public static int resDUpR = 2131231339;
	public static int resDUpR0 = 2131231547;
	public static int resDUpS = 2131231347;
	public static int resDUpS0 = 2131231548;
	public static int resDUpT = 2131231348;
	public static int resDUpT0 = 2131231557;
	public static int resDUpU = 2131231349;
	public static int resDUpU0 = 2131231560;
	public static int resDUpV = 2131231352;
	public static int resDUpV0 = 2131231562;
	public static int resDUpW = 2131231391;
	public static int resDUpW0 = 2131231563;
	public static int resDUpX = 2131231393;
	public static int resDUpX0 = 2131231564;
	public static int resDUpY = 2131231394;
	public static int resDUpY0 = 2131231565;
	public static int resDUpZ = 2131231395;
	public static int resDUpZ0 = 2131231566;
	/**
	 * The Lo run holds the lowest values in the class and ascends to resDLoZ, one below resDUpA.
	 */
	public static int resDLoA = 2131230817;
	public static int resDLoA0 = 2131231397;
	/**
	 * Lo1 values start one above resDUpZ0 and end one below resDUpA1.
	 */
	public static int resDLoA1 = 2131231567;
	public static int resDLoB = 2131230824;
	public static int resDLoB0 = 2131231398;
	public static int resDLoB1 = 2131231568;
	public static int resDLoC = 2131230828;
	public static int resDLoC0 = 2131231399;
	public static int resDLoC1 = 2131231569;
	public static int resDLoD = 2131230829;
	public static int resDLoD0 = 2131231400;
	public static int resDLoD1 = 2131231570;
	public static int resDLoE = 2131230830;
	public static int resDLoE0 = 2131231401;
	public static int resDLoE1 = 2131231571;
	public static int resDLoF = 2131230832;
	public static int resDLoF0 = 2131231403;
	public static int resDLoF1 = 2131231572;
	public static int resDLoG = 2131230837;
	public static int resDLoG0 = 2131231405;
	public static int resDLoG1 = 2131231573;
	public static int resDLoH = 2131230870;
	public static int resDLoH0 = 2131231407;
	public static int resDLoH1 = 2131231574;
	public static int resDLoI = 2131230872;
	public static int resDLoI0 = 2131231436;
	public static int resDLoI1 = 2131231578;
	public static int resDLoJ = 2131230873;
	public static int resDLoJ0 = 2131231437;
	public static int resDLoJ1 = 2131231579;
	public static int resDLoK = 2131230938;
	public static int resDLoK0 = 2131231442;
	public static int resDLoK1 = 2131231580;
	public static int resDLoL = 2131230939;
	public static int resDLoL0 = 2131231443;
	public static int resDLoL1 = 2131231581;
	public static int resDLoM = 2131230940;
	public static int resDLoM0 = 2131231444;
	public static int resDLoM1 = 2131231582;
	public static int resDLoN = 2131230950;
	public static int resDLoN0 = 2131231496;
	public static int resDLoN1 = 2131231583;
	public static int resDLoO = 2131230951;
	public static int resDLoO0 = 2131231497;
	public static int resDLoO1 = 2131231585;
	public static int resDLoP = 2131230958;
	public static int resDLoP0 = 2131231498;
	public static int resDLoP1 = 2131231586;
	public static int resDLoQ = 2131230997;
	public static int resDLoQ0 = 2131231499;
	public static int resDLoQ1 = 2131231587;
	public static int resDLoR = 2131231001;
	public static int resDLoR0 = 2131231500;
	/**
	 * resDLoR1 jumps well above resDLoQ1; the Lo1 run ascends but is not contiguous.
	 */
	public static int resDLoR1 = 2131231653;
	public static int resDLoS = 2131231013;
	public static int resDLoS0 = 2131231501;
	public static int resDLoS1 = 2131231746;
	public static int resDLoT = 2131231033;
	public static int resDLoT0 = 2131231502;
	public static int resDLoT1 = 2131231747;
	public static int resDLoU = 2131231164;
	public static int resDLoU0 = 2131231503;
	public static int resDLoU1 = 2131231748;
	public static int resDLoV = 2131231165;
	public static int resDLoV0 = 2131231507;
	public static int resDLoV1 = 2131231771;
	public static int resDLoW = 2131231166;
	public static int resDLoW0 = 2131231508;
	public static int resDLoW1 = 2131231772;
	public static int resDLoX = 2131231199;
	public static int resDLoX0 = 2131231509;
	public static int resDLoX1 = 2131231773;
	public static int resDLoY = 2131231219;
	public static int resDLoY0 = 2131231510;
	public static int resDLoY1 = 2131231774;
	public static int resDLoZ = 2131231220;
	public static int resDLoZ0 = 2131231511;
	/**
	 * resDLoZ1 closes the literal block, and the twenty fields below take their ids from R
	 * instead.
	 */
	public static int resDLoZ1 = 2131231775;

	/**
	 * From here on each value comes from R.drawable, so it tracks the R class rather than a
	 * literal. The qualified and imported R name the same class.
	 */
	public static int main_top_bk = com.elsadex.instaxshare.R.drawable.main_top_bk;
	public static int main_bottom_bk = com.elsadex.instaxshare.R.drawable.main_bottom_bk;
	public static int main_logo = com.elsadex.instaxshare.R.drawable.main_logo;
	/**
	 * Each _sp3 field sits beside its plain counterpart as a separate drawable entry with its own
	 * id.
	 */
	public static int main_logo_sp3 = com.elsadex.instaxshare.R.drawable.main_logo_sp3;
	public static int main_template = com.elsadex.instaxshare.R.drawable.main_template;
	public static int main_template_sp3 = com.elsadex.instaxshare.R.drawable.main_template_sp3;
    /**
     * These four, like most fields after them, use camelCase names that differ from their
     * snake_case R entries, so match a field to its resource by the R name.
     */
    public static int menuButtonBackground = R.drawable.menu_button_background;
    public static int menuButtonBackgroundSelected = R.drawable.menu_button_background_selected;
    public static int searchCloseIcon = R.drawable.search_close_icon;
    public static int searchMagIcon = R.drawable.search_mag_icon;
	/**
	 * bg_bottom_disconnected keeps the R entry's own name, unlike its neighbours.
	 */
	public static int bg_bottom_disconnected = R.drawable.bg_bottom_disconnected;
	/**
	 * The Normal and Pressed fields come in pairs, each pointing at its own drawable entry.
	 */
	public static int editIconNormal = R.drawable.edit_icon_normal;
	public static int editIconPressed = R.drawable.edit_icon_pressed;
	public static int pickerIcon = R.drawable.picker_icon;
	public static int printIconNormal = R.drawable.print_icon_normal;
	public static int printIconPressed = R.drawable.print_icon_pressed;
	public static int templateEditIconNormal = R.drawable.template_edit_icon_normal;
	public static int templateEditIconPressed = R.drawable.template_edit_icon_pressed;
	public static int templateFrameBackground = R.drawable.template_frame_background;
	/**
	 * templateFrameOverlay takes its id from template_frame_overlay and, like every field here,
	 * can be reassigned at runtime because it is not final.
	 */
	public static int templateFrameOverlay = R.drawable.template_frame_overlay;
}
