package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.array) under the names the code uses.
 */
public final class ArrayRes {

    private ArrayRes() {
    }

    public static final int printImageSize = R.array.printImageSize;
}
