/*
 * Gives R.integer ids constant names; the numbers behind them are read through
 * Resources.getInteger.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>integerリソースID 定数群</b>
 */
public abstract class ResourceIdsF {

    /**
     * The same resource as IntegerResources.DEFAULT_PORT; default_connect_port below is a separate
     * resource.
     */
    public static final int defaultPrinterPort = R.integer.defaultPrinterPort;
    /**
     * Ids of two database version numbers, not the versions themselves.
     */
    public static final int printHistoryDbVersion = R.integer.printHistoryDbVersion;
    public static final int thumbnailDbVersion = R.integer.thumbnailDbVersion;
    public static final int maxTemplatesPerGroup = R.integer.maxTemplatesPerGroup;
    public static final int default_connect_port = R.integer.default_connect_port;
    /**
     * A different resource from R.integer.defaultPassword, which IntegerResources and
     * ResourceIntegers use.
     */
    public static final int printer_password = R.integer.printer_password;
    public static final int template_columns = R.integer.template_columns;
    public static final int template_count = R.integer.template_count;
    public static final int mainactivity_tag_count = R.integer.mainactivity_tag_count;
    public static final int live_preview_maxcount = R.integer.live_preview_maxcount;
}
