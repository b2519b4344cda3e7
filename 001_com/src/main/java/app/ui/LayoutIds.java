/*
 * Constant names for the R.layout ids template_custom_view and weibo_login_layout.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>layoutリソースID 定数群</b>
 */
public abstract class LayoutIds {

    public static final int templateCustomView = R.layout.template_custom_view;
    public static final int weiboLoginLayout = R.layout.weibo_login_layout;
}
