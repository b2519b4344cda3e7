/*
 * Tests SearchSettingDialog on a plain Activity. Each test calls setupViews and then fills or
 * reads the host, port and timeout fields. The OK button writes the values, which the tests read
 * back through PrinterSettings or through a newly built dialog.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.editor.PrinterSettings;
import com.elsadex.instaxshare.R;

/** The log-mode search settings point the printer connection at another host and port. */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingDialogTest {

    @Test
    public void savedHostAndPortAreWhereThePrinterIsLookedFor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SearchSettingDialog dialog = new SearchSettingDialog(activity);
        dialog.setupViews();
        // Nothing saved yet: the dialog shows the defaults the connection uses.
        assertEquals(PrinterSettings.getPrinterIp(activity), ((EditText) dialog.findViewById(R.id.setting_host)).getText().toString());
        // The port field shows the stored number as text, so the comparison is against
        // String.valueOf of the int.
        assertEquals(String.valueOf(PrinterSettings.getPrinterPort(activity)), ((EditText) dialog.findViewById(R.id.setting_port)).getText().toString());

        ((EditText) dialog.findViewById(R.id.setting_host)).setText("printer.test");
        ((EditText) dialog.findViewById(R.id.setting_port)).setText("9100");
        // Clicking OK stores the host as typed and the port text "9100" as the number 9100.
        dialog.findViewById(R.id.dialog_ok_button).performClick();

        assertEquals("printer.test", PrinterSettings.getPrinterIp(activity));
        assertEquals(9100, PrinterSettings.getPrinterPort(activity));
    }

    @Test
    public void timeoutThatIsNoWholeNumberKeepsTheSavedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SearchSettingDialog dialog = new SearchSettingDialog(activity);
        dialog.setupViews();
        ((EditText) dialog.findViewById(R.id.setting_host)).setText("printer.test");
        ((EditText) dialog.findViewById(R.id.setting_timeout)).setText("3.5");
        // "3.5" is not a whole number, yet the host entered alongside it is still saved.
        dialog.findViewById(R.id.dialog_ok_button).performClick();

        assertEquals("printer.test", PrinterSettings.getPrinterIp(activity));
        // A newly built dialog reads the stored values afresh. Its timeout field of "3500"
        // therefore shows what was kept, not what was typed.
        SearchSettingDialog reopened = new SearchSettingDialog(activity);
        reopened.setupViews();
        assertEquals("3500", ((EditText) reopened.findViewById(R.id.setting_timeout)).getText().toString());
    }
}
