package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.array) under the names the code uses.
 */
public final class ArrayIds {

    private ArrayIds() {
    }

    public static final int previewSizes = R.array.previewSizes;
}
