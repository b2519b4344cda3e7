/*
 * Keeps four R.id values under constant names; findViewById with one of them returns null in a
 * layout without that view.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>idリソースID 定数群</b>
 */
public abstract class ViewIds {

    public static final int textContainer = R.id.textContainer;
    public static final int templateTextView = R.id.templateTextView;
    public static final int frameView = R.id.frameView;
    public static final int weiboWebView = R.id.weiboWebView;
}
