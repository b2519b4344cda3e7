package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class LayoutIds {

    private LayoutIds() {
    }

    public static final int bunkatsuItem = R.layout.bunkatsu_item;
    public static final int radialNumberSelectPicker = R.layout.radial_number_select_picker;
    public static final int radialNumberSelectPickerSp3 = R.layout.radial_number_select_picker_sp3;
    public static final int filmExchange = R.layout.activity_film_exchange;
}
