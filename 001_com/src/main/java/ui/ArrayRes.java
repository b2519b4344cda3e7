package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.array) under the names the code uses.
 */
public final class ArrayRes {

    private ArrayRes() {
    }

    public static final int printImageSize = R.array.printImageSize;
    public static final int color_values = R.array.color_values;
    public static final int size_values = R.array.size_values;
}
