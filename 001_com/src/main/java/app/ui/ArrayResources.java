package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>arrayリソースID 定数群</b>
 */
public abstract class ArrayResources {

    public static final int fwVersionKeys = R.array.fwVersionKeys;
    public static final int required_tags = R.array.required_tags;
}
