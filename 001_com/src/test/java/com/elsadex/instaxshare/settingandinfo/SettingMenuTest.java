/*
 * Checks the settings menu's navigation and the settings kept in shared preferences, with no
 * printer involved. tap, next and settings are package-level helpers that PrinterSettingsTest
 * imports too. tap sends a touch down and up, then drains the main looper. next takes the
 * activity's oldest started intent. settings opens the preferences file named by
 * settingsPrefsName. Tests seed that file with commit before building a screen, so the value is
 * stored before the screen is created.
 */
package com.elsadex.instaxshare.settingandinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.elsadex.instaxshare.FilmExchangeActivity;
import com.elsadex.instaxshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.editor.InstaxUtil;
import app.editor.PrinterSettings;

/** The settings menu and the settings kept on the phone: auto filter, printer model, film exchange. */
@RunWith(RobolectricTestRunner.class)
public class SettingMenuTest {

    /**
     * Dispatches real touch events instead of performClick, so the view's own touch handling
     * decides the click. The idle afterwards lets work the click posted to the main looper finish
     * before the caller checks.
     */
    static void tap(View view) {
        // Both events share one timestamp and the point (1,1), forming a zero-length press inside
        // the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with "no screen started" when nothing is queued; otherwise removes and returns the
     * oldest intent.
     */
    static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    static SharedPreferences settings() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(app.ui.StringResources.settingsPrefsName), Context.MODE_PRIVATE);
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        SettingMenuActivity menu = Robolectric.buildActivity(SettingMenuActivity.class).setup().get();
        tap(menu.findViewById(R.id.buttonAppSetting));
        assertEquals(SettingAppActivity.class.getName(), next(menu).getComponent().getClassName());
        tap(menu.findViewById(R.id.buttonPrinterModel));
        assertEquals(SettingSelectPrinterModelActivity.class.getName(), next(menu).getComponent().getClassName());
        tap(menu.findViewById(R.id.buttonOtherInfo));
        assertEquals(OtherInfoActivity.class.getName(), next(menu).getComponent().getClassName());

        tap(menu.findViewById(R.id.buttonFaq));
        Intent faq = next(menu);
        assertEquals(QandAActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("http://instax.com/share/en/faq/", faq.getStringExtra(QandAActivity.EXTRA_URL));
        tap(menu.findViewById(R.id.buttonPrivacyPolicy));
        // The privacy page reuses QandAActivity and differs only in the URL extra it is given.
        assertEquals("http://www.elsadex.com/privacy_policy/", next(menu).getStringExtra(QandAActivity.EXTRA_URL));

        tap(menu.findViewById(R.id.buttonContact));
        Intent mail = next(menu);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Contact builds an ACTION_SENDTO whose body includes the app version, the same 3.4.10 the
        // other-info screen shows.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 3.4.10"));
    }

    @Test
    public void autoFilterChoiceIsSavedOnOkOnly() {
        // With model SP-2 stored, the cheki option is visible; with SP-1 it is hidden, as the next
        // test checks.
        settings().edit().putString(RuntimeEnvironment.getApplication().getString(app.ui.StringResources.printerModelKey), "SP-2").commit();
        SettingAppActivity screen = Robolectric.buildActivity(SettingAppActivity.class).setup().get();
        RadioButton cheki = screen.findViewById(R.id.radio_filter_cheki);
        assertEquals(View.VISIBLE, cheki.getVisibility());
        // With no filter stored yet, intelligence is the checked choice.
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_filter_intelligence)).isChecked());
        cheki.setChecked(true);
        tap(screen.findViewById(R.id.setting_app_ok));
        assertTrue(screen.isFinishing());
        Context context = RuntimeEnvironment.getApplication();
        // read back under the names the preview reads
        SharedPreferences preview = context.getSharedPreferences(
                context.getString(app.ui.StringResources.pref_name_settings), Context.MODE_PRIVATE);
        // Both values come from the file and keys the preview uses, not from settings(). The
        // flag's default false means it must have been written true.
        assertEquals("CHEKI", preview.getString(context.getString(app.ui.StringResources.prefKeyFilterType), null));
        assertTrue(preview.getBoolean(context.getString(app.ui.StringResources.prefKeyIntelligentFilter), false));

        // Off, then cancel: nothing changes
        SettingAppActivity again = Robolectric.buildActivity(SettingAppActivity.class).setup().get();
        // A new screen shows the stored CHEKI as its checked radio.
        assertTrue(((RadioButton) again.findViewById(R.id.radio_filter_cheki)).isChecked());
        ((RadioButton) again.findViewById(R.id.radio_filter_off)).setChecked(true);
        tap(again.findViewById(R.id.setting_app_cancel));
        assertTrue(again.isFinishing());
        // Cancel leaves CHEKI under pref_key_filter_type in settings(), so the Off choice was
        // never stored.
        assertEquals("CHEKI", settings().getString(context.getString(app.ui.StringResources.pref_key_filter_type), null));
    }

    @Test
    public void sp1HidesChekiAndTurnsAStoredChekiIntoIntelligence() {
        Context context = RuntimeEnvironment.getApplication();
        settings().edit().putString(context.getString(app.ui.StringResources.printerModelKey), "SP-1")
                .putString(context.getString(app.ui.StringResources.pref_key_filter_type), "CHEKI").commit();
        SettingAppActivity screen = Robolectric.buildActivity(SettingAppActivity.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.radio_filter_cheki).getVisibility());
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_filter_intelligence)).isChecked());
        // Creating the screen with SP-1 rewrites the stored value itself to Intelligence, not just
        // the radio, as this read of the preferences shows.
        assertEquals("Intelligence", settings().getString(context.getString(app.ui.StringResources.pref_key_filter_type), null));
    }

    @Test
    public void printerModelChoiceIsWhatThePrinterSettingsRead() {
        SettingSelectPrinterModelActivity screen = Robolectric.buildActivity(SettingSelectPrinterModelActivity.class).setup().get();
        // SP-2 is the checked model when none is stored.
        assertTrue(((RadioButton) screen.findViewById(R.id.radioModelSp2)).isChecked());
        ((RadioButton) screen.findViewById(R.id.radioModelSp3)).setChecked(true);
        tap(screen.findViewById(R.id.selectModelOk));
        assertTrue(screen.isFinishing());
        assertTrue(PrinterSettings.isPrinterModelSp3(RuntimeEnvironment.getApplication()));
        // After choosing SP-3 and OK, both the model check and the access-point filter follow the
        // new choice, the filter being the model name.
        assertEquals("SP-3", PrinterSettings.getApFilter(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void filmExchangeShowsTheModelsFilmOrTheSentPhoto() {
        Context context = RuntimeEnvironment.getApplication();
        settings().edit().putString(context.getString(app.ui.StringResources.printerModelKey), "SP-3").commit();
        FilmExchangeActivity plain = Robolectric.buildActivity(FilmExchangeActivity.class).setup().get();
        ImageView image = plain.findViewById(R.id.filmExchangeImage);
        // The image is identified by the resource it was created from, the one PRINTER_MODEL_SP3
        // names.
        assertEquals(InstaxUtil.PrinterModel.PRINTER_MODEL_SP3.getImageResId(),
                shadowOf(image.getDrawable()).getCreatedFromResId());
        plain.findViewById(R.id.closeButton).performClick();
        assertTrue(plain.isFinishing());

        // An 8x8 bitmap passed as an extra replaces the model's film image. assertSame below
        // requires the very object put into the intent.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Intent linked = new Intent(context, FilmExchangeActivity.class)
                .putExtra(context.getString(app.ui.StringResources.photoBitmapData), photo);
        FilmExchangeActivity withPhoto = Robolectric.buildActivity(FilmExchangeActivity.class, linked).setup().get();
        // The looper is idled so any work the screen posted has run before the image is read.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView shown = withPhoto.findViewById(R.id.filmExchangeImage);
        assertSame(photo, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        // With a photo, the screen stays open after setup.
        assertFalse(withPhoto.isFinishing());
    }
}
