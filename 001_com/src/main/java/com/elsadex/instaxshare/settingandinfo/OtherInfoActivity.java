/*
 * Builds an information menu whose entries are shown or hidden by boolean resources, then opens
 * the chosen screen. One MenuClickListener class serves every visible entry and picks the target
 * by view id. The Q&A entry also fills in the intent extras that QandAActivity reads. A hidden
 * entry is set to GONE and gets no listener. The footer shows the app name with a fixed version.
 */
package com.elsadex.instaxshare.settingandinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.BaseActivity;
import ui.BoolRes;
import ui.IdRes;
import ui.LayoutRes;
import ui.StringRes;

import app.editor.InstaxUtil;

import analytics.Analytics;

public class OtherInfoActivity extends BaseActivity {

    // Activity lifecycle ---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.otherInfoLayout);

        // 「OSS情報」を選択したときのイベント登録
        findViewById(IdRes.ossMenuItem).setOnClickListener(new MenuClickListener());

        // 「利用規約」を選択したときのイベント登録
        if (this.getResources().getBoolean(BoolRes.showTermsOfUse) == true) {
            // Only a shown entry gets a listener, so a hidden one can never reach
            // MenuClickListener.
            findViewById(IdRes.termsMenuItem).setOnClickListener(new MenuClickListener());
        } else {
            findViewById(IdRes.termsMenuItem).setVisibility(View.GONE);
        }

        // 「Q&A」を選択したときのイベント登録
        if (this.getResources().getBoolean(BoolRes.showQandA) == true) {
            findViewById(IdRes.qandaMenuItem).setOnClickListener(new MenuClickListener());
        } else {
            findViewById(IdRes.qandaMenuItem).setVisibility(View.GONE);
        }

        // 「各アプリについて」を選択したときのイベント登録
        ArrayList appUrls = InstaxUtil.getOtherAppInfos(this.getResources().getAssets(),
                "otherAppIntroductionInfo", getResources().getString(StringRes.appIntroLabel));
        if ((this.getResources().getBoolean(BoolRes.showOtherApps) == true)
                && (InstaxUtil.hasUpdateAvailable(appUrls))) {
            findViewById(IdRes.appMenuItem).setOnClickListener(new MenuClickListener());
        } else {
            findViewById(IdRes.appMenuItem).setVisibility(View.GONE);
        }

        this.getPackageManager();

        // テキストビューにアプリ名+Ver.を表示
        TextView version = (TextView) findViewById(IdRes.versionText);
        // Example: an app name resource of Foo gives Foo Ver 3.4.10. The version text is the
        // literal here and is not read from the package.
        String textStr = String.format("%s Ver %s", getResources().getString(StringRes.appName), "3.4.10");
        version.setText(textStr);

    }


    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this.getApplicationContext(), "OtherInfo");
    }

    @Override
    public void finishScreen() {
        // Logs the back event, finishes, then lets the base class run its own finishScreen.
        Analytics.trackEvent(this.getApplicationContext(), "OtherInfo", "OtherInfo_Back");
        finish();
        super.finishScreen();
    }

    private class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent pageIntent = null;
            // Each branch logs its own event before building the intent. An id that matches no
            // branch leaves pageIntent null, and nothing starts.
            if (view.getId() == IdRes.ossMenuItem) {
                Analytics.trackEvent(OtherInfoActivity.this.getApplicationContext(),
                        "OtherInfo", "OtherInfo_OSSInformation");
                // OSS情報画面に移行
                pageIntent = new Intent(OtherInfoActivity.this.getApplicationContext(), OssInformationActivity.class);

            } else if (view.getId() == IdRes.termsMenuItem) {
                Analytics.trackEvent(OtherInfoActivity.this.getApplicationContext(), "OtherInfo", "OtherInfo_TermOfUse");
                // 利用規約に移行
                pageIntent = new Intent(OtherInfoActivity.this.getApplicationContext(), UserAgreementActivity.class);
            } else if (view.getId() == IdRes.qandaMenuItem) {
                Analytics.trackEvent(OtherInfoActivity.this.getApplicationContext(),
                        "OtherInfo", "OtherInfo_QuestionAndAnswer");
                // Q&Aに移行
                pageIntent = new Intent(OtherInfoActivity.this.getApplicationContext(), QandAActivity.class);
                // The page reads its title, address and analytics names from the intent.
                pageIntent.putExtra(QandAActivity.EXTRA_TITLE, getResources().getString(StringRes.faqTitle));
                pageIntent.putExtra(QandAActivity.EXTRA_URL, getResources().getString(StringRes.faqUrl));
                pageIntent.putExtra(QandAActivity.EXTRA_GA_START, "QuestionAndAnswer");
                pageIntent.putExtra(QandAActivity.EXTRA_GA_BACK, "QuestionAndAnswer_Back");
                pageIntent.putExtra(QandAActivity.EXTRA_GA_FINISH, "QuestionAndAnswer_Fin");
            } else if (view.getId() == IdRes.appMenuItem) {
                Analytics.trackEvent(OtherInfoActivity.this.getApplicationContext(),
                        "OtherInfo", "OtherInfo_CorrespondingApp");
                // 各アプリ画面に移行
                pageIntent = new Intent(OtherInfoActivity.this.getApplicationContext(),
                        IntroductionOtherAppActivity.class);
            }
            if (pageIntent != null) {
                // The intents are built with the application context but started from this
                // activity, so they open in its task.
                OtherInfoActivity.this.startActivity(pageIntent);
            }
        }

    }
}
