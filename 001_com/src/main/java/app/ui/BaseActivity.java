/*
 * Base activity that routes every back press or back gesture to finishScreen, which subclasses
 * override to change what back does. onCreate first sets the decor to fit system windows on
 * Android 15 and later, then registers the back handler. onPostCreate attaches a system bar insets
 * listener to the decor root, and onDestroy removes the platform back callback. From API 33 the
 * back handler goes through the platform OnBackInvokedDispatcher; below that it goes through the
 * AndroidX OnBackPressedDispatcher.
 */
package app.ui;

import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * registerBackCallback sets backCallback and backDispatcher only on API 33 and later. Below
     * that they stay null.
     */
    OnBackInvokedCallback backCallback;
    OnBackInvokedDispatcher backDispatcher;

    // 戻るボタン
    @Override
    public void onBackPressed() {
        // Sends the legacy back path to finishScreen, so it ends the screen the same way the
        // dispatcher callbacks do.
        finishScreen();
    }

    // ウィンドウ設定（Android 15 以上）
    private void enableEdgeToEdge() {
        if (Build.VERSION.SDK_INT < 35) { return; } // Android 15 未満は対象外
        WindowCompat.setDecorFitsSystemWindows(getWindow() , true);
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
    protected void onDestroy() {
        super.onDestroy();

        // ユーザ操作解除
        if (Build.VERSION.SDK_INT >= 33) {
            // backDispatcher is null if registerBackCallback never reached its API 33 branch, for
            // example when a subclass overrides that public method.
            if (backDispatcher != null) {
                backDispatcher.unregisterOnBackInvokedCallback(backCallback);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // パディング値設定（共通なので親コンポーネントへセット）
        View rootView = getWindow().getDecorView().getRootView();
        // Padding is set once on the decor's root view, so the whole window content is inset and
        // child layouts need no insets of their own.
        setEdgeToEdgePadding(rootView);
    }

    // システムバー分のパディング値設定（Android 15 以上）
    public void setEdgeToEdgePadding(View listener) {
        if (Build.VERSION.SDK_INT < 35) { return; } // Android 15 未満は対象外
        // On every inset dispatch this replaces the view's padding with the system bar insets. It
        // returns the insets unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(listener, (v, insets) -> {
            androidx.core.graphics.Insets bar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bar.left, bar.top, bar.right, bar.bottom);
            return insets;
        });
        // インセットの再適用を要求
        listener.requestApplyInsets();
    }

    // システムバー（上下）の高さ合計の取得
    public int getSystemBarsVerticalInset() {
        // Below Android 15 this returns 0. Otherwise it adds the top and bottom system bar insets
        // of the current window; for example a 63px status bar and a 126px navigation bar give
        // 189.
        int inset = 0;
        if (Build.VERSION.SDK_INT >= 35) {
            WindowInsets windowInsets = getWindowManager()
                    .getCurrentWindowMetrics()
                    .getWindowInsets();
            Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars());
            androidx.core.graphics.Insets v = androidx.core.graphics.Insets.of(bars.left, bars.top,
                    bars.right, bars.bottom);
            inset = v.top + v.bottom;
        }
        return inset;
    }

    // ユーザー操作（戻るボタン）登録
    public void registerBackCallback() {
        if (Build.VERSION.SDK_INT >= 33) {
            backDispatcher = getOnBackInvokedDispatcher();
            // The callback is kept in a field so that onDestroy can unregister this same instance.
            backCallback = () -> finishScreen();
            backDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        } else {
            // 戻るボタン
            OnBackPressedCallback listener = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    finishScreen();
                }
            };
            // Binding the callback to this activity as its LifecycleOwner lets the AndroidX
            // dispatcher drop it when the activity is destroyed. That is why onDestroy unregisters
            // only the API 33 path.
            getOnBackPressedDispatcher().addCallback(this, listener);
        }
    }

    // 画面終了処理
    public void finishScreen() {
        // The default ends the activity. Every back path in this class calls this method.
        finish();
    }
}
