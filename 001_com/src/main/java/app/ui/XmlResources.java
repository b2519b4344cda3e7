/*
 * Two R.xml ids: the fw_update file and its sp3 counterpart.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>xmlリソースID 定数群</b>
 */
public abstract class XmlResources {

    public static final int fwUpdate = R.xml.fw_update;
    public static final int fwUpdateSp3 = R.xml.fw_update_sp3;
}
