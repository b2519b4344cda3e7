package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.array) under the names the code uses.
 */
public final class ArrayResources {
    public static final int min_image_size = R.array.min_image_size;
}
