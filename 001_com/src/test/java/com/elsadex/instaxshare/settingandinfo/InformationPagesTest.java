/*
 * Drives the information screens under Robolectric: each test builds an activity through its whole
 * lifecycle with setup(), clicks its views, then reads what the click started or what a WebView
 * was told to load. The private next helper takes the oldest not-yet-read intent the activity
 * started. Each click is therefore checked against the screen it opened, in order. A click that
 * opened nothing fails with a clear message. No test shares state with another; each builds its
 * own screens.
 */
package com.elsadex.instaxshare.settingandinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.elsadex.instaxshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;

/** Other information, its pages (licences, terms, Q&A, other apps) and the help page. */
@RunWith(RobolectricTestRunner.class)
public class InformationPagesTest {

    /**
     * Removes and returns the oldest started intent. The non-null assertion turns a click that
     * opened nothing into a named failure, instead of a NullPointerException at getComponent in
     * the caller.
     */
    private static Intent next(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    @Test
    public void otherInfoShowsVersionAndOpensEachPage() {
        OtherInfoActivity info = Robolectric.buildActivity(OtherInfoActivity.class).setup().get();
        // Compared as the whole string, so any change to the shown version text breaks this
        // assertion.
        assertEquals("instax SHARE Ver 3.4.10", ((TextView) info.findViewById(R.id.versionText)).getText().toString());

        info.findViewById(R.id.ossMenuItem).performClick();
        assertEquals(OssInformationActivity.class.getName(), next(info).getComponent().getClassName());
        info.findViewById(R.id.termsMenuItem).performClick();
        assertEquals(UserAgreementActivity.class.getName(), next(info).getComponent().getClassName());
        // the apps entry is shown: the asset list holds an app this OS version runs
        assertEquals(View.VISIBLE, info.findViewById(R.id.appMenuItem).getVisibility());
        info.findViewById(R.id.appMenuItem).performClick();
        assertEquals(IntroductionOtherAppActivity.class.getName(), next(info).getComponent().getClassName());

        // Q&A gets the address and title its page loads
        info.findViewById(R.id.qandaMenuItem).performClick();
        Intent qanda = next(info);
        assertEquals("http://instax.com/share/en/faq/", qanda.getStringExtra(QandAActivity.EXTRA_URL));
        // The very intent the menu started is fed to a new QandAActivity. This checks that the URL
        // extra the menu sends is what the page uses, both for its title and for the address its
        // WebView loads.
        QandAActivity page = Robolectric.buildActivity(QandAActivity.class, qanda).setup().get();
        assertEquals("FAQ", ((TextView) page.findViewById(R.id.titleText)).getText().toString());
        assertEquals("http://instax.com/share/en/faq/",
                shadowOf((WebView) page.findViewById(R.id.qandaWebView)).getLastLoadedUrl());
    }

    @Test
    public void licencesAndTermsShowTheirAssets() throws Exception {
        OssInformationActivity oss = Robolectric.buildActivity(OssInformationActivity.class).setup().get();
        // getLastLoadedUrl reports what the activity passed to loadUrl; the shadow WebView fetches
        // nothing, so the asset is opened by hand below.
        String ossUrl = shadowOf((WebView) oss.findViewById(R.id.ossWebView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/ossLicenseAgreement/oss_licenses.html", ossUrl);
        UserAgreementActivity terms = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        String termsUrl = shadowOf((WebView) terms.findViewById(R.id.agreementWebView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/userAgreement/terms_of_use.html", termsUrl);
        for (String url : new String[] {ossUrl, termsUrl}) {
            try (InputStream in = oss.getAssets().open(url.substring("file:///android_asset/".length()))) {
                assertTrue(in.read() >= 0);
            }
        }
    }

    @Test
    public void licencesClosedWhileTheirPageFinishesLoadingCloseQuietly() {
        // The controller is kept so the screen can be driven through pause, stop and destroy after
        // the back button has finished it.
        ActivityController<OssInformationActivity> controller = Robolectric.buildActivity(OssInformationActivity.class).setup();
        OssInformationActivity oss = controller.get();
        WebView web = oss.findViewById(R.id.ossWebView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The screen's WebViewClient callbacks are called by hand because the shadow WebView loads
        // nothing itself. Idling afterwards runs whatever onPageStarted posted to the main looper.
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // the page finishes as the user taps back: its message is still queued when the screen goes
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Back is pressed with a real down/up touch pair like SettingMenuTest.tap, but without
        // idling the looper, so the work posted by onPageFinished is still pending.
        View back = oss.findViewById(R.id.backButton);
        long now = SystemClock.uptimeMillis();
        back.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(oss.isFinishing());
        // The screen is fully torn down before the looper runs. The final idle then delivers the
        // pending page-finished work to a destroyed activity, and the test passes only if that
        // throws nothing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void otherAppsListOpensTheAppsPage() {
        IntroductionOtherAppActivity apps = Robolectric.buildActivity(IntroductionOtherAppActivity.class).setup().get();
        ListView list = apps.findViewById(R.id.appListView);
        // Exactly one app row is expected. Row 0 is inflated with a null convertView, as the list
        // would do for a first row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Photo printer guide", ((TextView) row.findViewById(R.id.otherAppName)).getText().toString());
        // The main looper is idled after the item click so any work the click posted has run
        // before the started intent is read. That intent is an ACTION_VIEW of a store address, not
        // an activity of this app.
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = next(apps);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/"));
    }

    @Test
    public void helpPageClosesWithItsButton() {
        // performClick on the close button alone must leave the help screen finishing.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.helpCloseButton).performClick();
        assertTrue(help.isFinishing());
    }
}
