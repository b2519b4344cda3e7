/*
 * Copies R.id values so code can find views by these names. The ints are fixed at build time, and
 * findViewById returns null when the searched layout lacks the view, so each id must be looked up
 * in a layout that declares it.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * View ids of the settings menu.
 */
public final class ResourceIds {

    /**
     * Seven button ids, buttonAppSetting through buttonPrivacyPolicy, kept in alphabetical order.
     */
    public static final int buttonAppSetting = R.id.buttonAppSetting;
    public static final int buttonContact = R.id.buttonContact;
    public static final int buttonFaq = R.id.buttonFaq;
    public static final int buttonOtherInfo = R.id.buttonOtherInfo;
    public static final int buttonPrinterModel = R.id.buttonPrinterModel;
    public static final int buttonPrinterSetting = R.id.buttonPrinterSetting;
    public static final int buttonPrivacyPolicy = R.id.buttonPrivacyPolicy;
    public static final int settingMenuRoot = R.id.settingMenuRoot;
    public static final int titleText = R.id.titleText;
    public static final int printerName = R.id.printerName;
    public static final int printerDetail = R.id.printerDetail;
    public static final int closeButton = R.id.closeButton;
}
