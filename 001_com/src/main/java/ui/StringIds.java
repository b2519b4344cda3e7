package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.string) under the names the code uses.
 */
public final class StringIds {

    private StringIds() {
    }

    public static final int readyMessage = R.string.readyMessage;
    public static final int resumeMessage = R.string.resumeMessage;
}
