package app.ui;

import com.elsadex.instaxshare.R;

/** Layouts (R.layout). */
public final class LayoutResources {
    public static final int activity_init = R.layout.activity_init;
}
