package app.ui;

import F.N_2;
import F.e0_2;
import F.g0_2;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.window.OnBackInvokedDispatcher;

import androidx.fragment.app.FragmentActivity;

import x.g_2;

public abstract class BaseFragmentActivity extends FragmentActivity {

    // ウィンドウ設定（Android 15 以上）
    private void enableEdgeToEdge() {
        if (Build.VERSION.SDK_INT < 35) { return; } // Android 15 未満は対象外
        e0_2.a(getWindow() , true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ウィンドウ設定（Android 15 以上）
        enableEdgeToEdge();
        // ユーザ操作（戻るボタン）
        registerBackCallback();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // パディング値設定（共通なので親コンポーネントへセット）
        View rootView = getWindow().getDecorView().getRootView();
        setEdgeToEdgePadding(rootView);
    }

    // システムバー分のパディング値設定（Android 15 以上）
    private void setEdgeToEdgePadding(View listener) {
        if (Build.VERSION.SDK_INT < 35) { return; } // Android 15 未満は対象外
        N_2.r0(listener, (v, insets) -> {
            g_2 bar = insets.f(g0_2.m_2.c());
            v.setPadding(bar.a, bar.b, bar.c, bar.d);
            return insets;
        });
        // This asks for the insets again, because they may already have been dispatched before the
        // listener was set.
        listener.requestApplyInsets();
    }

    // ユーザー操作（戻るボタン）登録
    public void registerBackCallback() {
        // Below API 33 nothing is registered here, so the default back handling of
        // FragmentActivity applies. The callback is never unregistered in this class.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> onBackRequested());
        }
    }

    private void onBackRequested() {
        finishScreen();
    }

    // 画面終了処理
    public void finishScreen() {
        finish();
    }
}
