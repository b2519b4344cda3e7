package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.anim) under the names the code uses.
 */
public final class AnimResources {

    private AnimResources() {
    }

    public static final int blink = R.anim.blink;
}
