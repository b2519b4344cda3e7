/*
 * Reads and writes printer connection settings in one SharedPreferences file whose name, keys and
 * defaults come from resources: the printer model, the access-point filter, and the printer's IP
 * address and port. The IP, port and AP-filter getters fall back to resource defaults when nothing
 * is saved. A second preferences file keeps registered file paths under the keys "0", "1", "2" and
 * so on.
 */
package app.editor;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.BoolResources;
import app.ui.ResourceIdsF;
import app.ui.StringResources;

public abstract class PrinterSettings {

    private static final String TAG = "v0.k";

    /**
     * Returns the model name saved under printerModelKey, or null if none was saved. setApFilter
     * writes this key; getApFilterOrDefault reads the separate apFilterKey entry.
     */
    public static String getApFilter(Context context) {
        String apFilterKey = context.getResources().getString(StringResources.printerModelKey);
        return getPrefs(context).getString(apFilterKey, null);
    }

    private static SharedPreferences getLegacyPrefs(Context context) {
        return context.getSharedPreferences(context.getResources().getString(StringResources.registeredFilesPrefsName), 0);
    }

    public static String getApFilterOrDefault(Context context) {
        String savedFilter = getPrefs(context).getString(
                context.getResources().getString(StringResources.apFilterKey), null);
        if (savedFilter == null) {
            savedFilter = context.getResources().getString(StringResources.defaultApFilter);
        }
        InstaxUtil.logDebug(TAG, "AP Filter : " + savedFilter);
        return savedFilter;
    }

    public static String getPrinterIp(Context context) {
        String defaultIp = context.getResources().getString(StringResources.defaultPrinterIp);
        String savedIp = getPrefs(context).getString(
                context.getResources().getString(StringResources.printerIpKey), null);
        // An empty saved string also falls back, so clearing the setting restores the default
        // address.
        if (savedIp == null || savedIp.equals("")) {
            savedIp = defaultIp;
        }
        InstaxUtil.logDebug(TAG, "Printer IP : " + savedIp);
        return savedIp;
    }

    public static int getPrinterPort(Context context) {
        int defaultPort = context.getResources().getInteger(ResourceIdsF.defaultPrinterPort);
        String portStr = getPrefs(context).getString(
                context.getResources().getString(StringResources.printerPortKey), null);
        // A saved string that is not a number makes parseInt throw NumberFormatException.
        int port = InstaxUtil.isEmpty(portStr) ? defaultPort : Integer.parseInt(portStr);
        InstaxUtil.logDebug(TAG, "Printer PortNo : " + String.valueOf(port));
        return port;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getResources().getString(StringResources.settingsPrefsName), 0);
    }

    /**
     * Whether the template tab offers the template groups as a list of group buttons (bool
     * resource groupListEnabled) rather than one template list per group.
     */
    public static boolean isGroupListEnabled(Context context) {
        return context.getResources().getBoolean(BoolResources.groupListEnabled);
    }

    /**
     * A null saved model gives false, because equals is called on the SP3 name.
     */
    public static boolean isPrinterModelSp3(Context context) {
        return InstaxUtil.PrinterModel.PRINTER_MODEL_SP3.getModelName().equals(getApFilter(context));
    }

    public static void setApFilter(Context context, String filter) {
        String key = context.getResources().getString(StringResources.printerModelKey);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, filter);
        // commit writes synchronously and returns only after the write finishes.
        editor.commit();
    }

    public static synchronized void registerFile(Context context, String sdCardPath) {
        SharedPreferences prefs = getLegacyPrefs(context);
        // Duplicates are found by searching all stored values, whatever key they sit under.
        if (prefs.getAll().containsValue(sdCardPath)) {
            InstaxUtil.logDebug(TAG, "既に登録されているファイル : " + sdCardPath);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            // The next key is the current entry count, so paths go under "0", "1", "2" in
            // insertion order; with two entries, the new path goes under "2".
            editor.putString(String.valueOf(prefs.getAll().size()), sdCardPath);
            editor.commit();
            InstaxUtil.logDebug(TAG, "保存ファイルの総数（後） : " + String.valueOf(prefs.getAll().size()));
        }
    }
}
