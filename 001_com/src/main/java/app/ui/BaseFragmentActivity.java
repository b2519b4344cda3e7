/*
 * FragmentActivity counterpart of BaseActivity. On Android 15 and later it sets the decor to fit
 * system windows and pads the root view by the system bar insets. On Android 13 and later each
 * back gesture goes through onBackRequested to finishScreen. Below 13 no callback is registered
 * here, so FragmentActivity's own back behaviour applies.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.window.OnBackInvokedDispatcher;

import androidx.fragment.app.FragmentActivity;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class BaseFragmentActivity extends FragmentActivity {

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
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // パディング値設定（共通なので親コンポーネントへセット）
        View rootView = getWindow().getDecorView().getRootView();
        setEdgeToEdgePadding(rootView);
    }

    // システムバー分のパディング値設定（Android 15 以上）
    private void setEdgeToEdgePadding(View listener) {
        if (Build.VERSION.SDK_INT < 35) { return; } // Android 15 未満は対象外
        // Sets the system bar insets as the view's padding on each dispatch and returns them
        // unconsumed. Unlike in BaseActivity, this method is private.
        ViewCompat.setOnApplyWindowInsetsListener(listener, (v, insets) -> {
            Insets bar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bar.left, bar.top, bar.right, bar.bottom);
            return insets;
        });
        listener.requestApplyInsets();
    }

    // ユーザー操作（戻るボタン）登録
    public void registerBackCallback() {
        if (Build.VERSION.SDK_INT >= 33) {
            // The lambda is not kept in a field, and a new registration is made each time onCreate
            // runs.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> onBackRequested());
        }
    }

    private void onBackRequested() {
        finishScreen();
    }

    // 画面終了処理
    public void finishScreen() {
        // Subclasses override this to change what a back gesture does on API 33 and later.
        finish();
    }
}
