/*
 * Dialog for editing host, port, path and timeout values kept in a private SharedPreferences file.
 * setupViews must run before the dialog is shown. It sets the layout, takes the file name and keys
 * from string resources, and fills the fields from stored values or resource defaults. It then
 * wires OK to save all four values and close, and Cancel to close without saving. Only the path
 * field has an input filter.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.editor.InstaxUtil;
import com.elsadex.instaxshare.R;

// 検索接続先の設定ダイアログ

@SuppressWarnings("unused")
public class SearchSettingDialog extends Dialog {

    // 関連クラス
    private Context context = null;
    // UI
    private EditText hostInput;
    private EditText portInput;
    private EditText pathInput;
    private EditText timeoutInput;
    private Button okButton;
    private Button cancelButton;
    // プリファンレンス
    private String prefsName;
    private SharedPreferences prefs;
    // プリファレンスキー 
    private String hostKey ;
    private String portKey ;
    private String pathKey ;
    private String timeoutKey ;

    public SearchSettingDialog(Context context) {
        super(context);
        // The context is kept for the resource and preference lookups done in setupViews.
        this.context = context;
    }

    // UIの登録
    public void setupViews() {
        InstaxUtil.logDebug("SettingDialog", "ChgSearchInstaxSettingDialog クラス生成");

        // タイトルバー非表示
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // レイアウト割り当て
        setContentView(R.layout.dialog_change_search_instax_setting);

        // UI
        hostInput = findViewById(R.id.setting_host);
        portInput = findViewById(R.id.setting_port);
        pathInput = findViewById(R.id.setting_path);
        okButton = findViewById(R.id.dialog_ok_button);
        cancelButton = findViewById(R.id.dialog_cancel_button);
        timeoutInput = findViewById(R.id.setting_timeout);

        // プリファレンスファイル名
        prefsName = context.getResources().getString( StringResources.UI_PREFERENCE_OPEN_REPORT);
        // プリファレンスキー
        hostKey = context.getResources().getString(StringResources.UI_PREFERENCE_OPEN_BOOTFILE_DIR);
        portKey = context.getResources().getString(StringResources.UI_PREFERENCE_OPEN_BOOTFILE_OBJ);
        pathKey = context.getResources().getString(StringResources.UI_PREFERENCE_OPEN_BOOTFILE_ETA);
        timeoutKey = context.getResources().getString(StringResources.UI_PREFERENCE_OPEN_CALLBACK_TIMEOUT);

        // 入力文字フィルタ（英数字と "@" , "." , "_" , "-" , "¥" のみ許可）
        InputFilter[] inputFilters = new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source,
                            int start, int end,
                            Spanned dest, int dstart, int dend) {
                        String str = source.toString();
                        // Each inserted chunk must match the pattern as a whole, or the entire
                        // chunk is dropped: pasting "ab/c" inserts nothing, while typing "a"
                        // passes. A deletion has an empty source, which fails the pattern, and
                        // returning "" lets the deletion go through.
                        if (str.matches("^[0-9a-zA-Z@\u00a5.\u00a5_\u00a5\u00a5-]+$")) {
                            return source;
                        } else {
                            return "";
                        }
                    }
                }
        };
        // Only the path field gets the filter; host, port and timeout have no filter set here.
        pathInput.setFilters(inputFilters);

        // 設定値（プリファレンス）取得
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String defaultHost = prefs.getString(hostKey, null);
        String defaultPort = prefs.getString(portKey, null);
        String defaultPath = prefs.getString(pathKey, null);
        // The timeout is read as an int, unlike the three string values, and 3500 is used when
        // nothing is stored.
        int defaultTimeout = prefs.getInt(timeoutKey,3500);
        // 値がない場合、初期値
        if (defaultHost == null || "".equals(defaultHost)) {
            defaultHost = context.getResources().getString(StringResources.UI_PREFERENCE_OPEN_SCANTYPE);
        }
        if (defaultPort == null || "".equals(defaultPort)) {
            // The default port is an integer resource turned into text, because the field and the
            // stored value are strings.
            defaultPort = String.valueOf(context.getResources().getInteger( IntegerResources.UI_PREFERENCE_UI_DEVELOPER));
        }
        // Only null gives the path its default, so a path saved empty earlier is shown empty and
        // not replaced.
        if (defaultPath == null) {
            defaultPath = context.getResources().getString(StringResources.UI_PREFERENCE_OPEN_BATCHMODE);
        }
        // UI画面 へ設定
        hostInput.setText(defaultHost);
        portInput.setText(defaultPort);
        pathInput.setText(defaultPath);
        timeoutInput.setText(String.valueOf(defaultTimeout));

        // OK押下
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstaxUtil.logDebug("SettingDialog", "設定変更 適用");

                String host = hostInput.getText().toString();
                String port = portInput.getText().toString();
                String path = pathInput.getText().toString();
                String timeout = timeoutInput.getText().toString();

                // Host, port and path are saved exactly as typed, without trimming or checks.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(hostKey, host);
                editor.putString(portKey, port);
                editor.putString(pathKey, path);
                // Empty text saves 3500. Text that is not a decimal int within int range keeps the
                // stored timeout.
                int timeoutValue = 3500;
                if (!InstaxUtil.isEmpty(timeout)) {
                    try {
                        timeoutValue = Integer.parseInt(timeout);
                    } catch (NumberFormatException e) {
                        // For example, "12ab" or "99999999999" fails to parse, so the stored
                        // value, or 3500 if none is stored, is written back.
                        timeoutValue = prefs.getInt(timeoutKey, 3500);
                    }
                }
                editor.putInt(timeoutKey, timeoutValue);
                // commit writes synchronously before the dialog closes, and its result is not
                // checked.
                editor.commit();

                if (isShowing()) {
                    dismiss();
                }
            }
        });

        // キャンセル押下
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstaxUtil.logDebug("SettingDialog", "設定変更 キャンセル");
                if (isShowing()) {
                    dismiss();
                }
            }
        });
    }
}
