package app.ui;

import com.elsadex.instaxshare.R;

/** View ids (R.id) of the screens that name this holder. */
public final class IdResources {
    public static final int splash_layout = R.id.splash_layout;
    public static final int itemDateText = R.id.itemDateText;
    public static final int itemPositionText = R.id.itemPositionText;
}
