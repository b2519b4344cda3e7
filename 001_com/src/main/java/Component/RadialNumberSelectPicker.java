/*
 * Shows an editable "next" print count and a read-only "so far" count, with a plus and a minus
 * button that step the next count between startValue and endValue. The buttons come from outside
 * through bindButtons, are placed at screen coordinates on every layout pass, and respond to taps
 * (one step) and long presses (repeated steps posted on the view's own Handler until onTouch sees
 * the finger lift or a limit is reached). Every step sends MESSAGE_NEXT or MESSAGE_PREV to the
 * optional parent Handler. getCountString and setCountString carry both counts as one "now,next"
 * string.
 */
package Component;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ui.DrawableIds;
import ui.ViewIds;
import ui.LayoutIds;

import app.editor.PrinterSettings;

/**
 * 円形ボタンの数値選定ピッカー。
 */
public class RadialNumberSelectPicker extends LinearLayout implements
        View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    /** 親ハンドラへ送る加算通知のメッセージ */
    private static final int MESSAGE_NEXT = 8100;

    /** 親ハンドラへ送る減算通知のメッセージ */
    private static final int MESSAGE_PREV = 8200;

    /** 最小値 */
    private int startValue = 1;

    /** 最大値 */
    private int endValue = 100;

    /** デフォルトの印刷枚数 */
    private int defaultPrintCount = 3;

    /** 現在の枚数 */
    private int nowPrintCount = 1;

    /** 印刷枚数 */
    private int printCount = 1;

    /** 枚数増加中 か */
    private boolean increasing = false;

    /** 枚数減少中 か */
    private boolean decreasing = false;

    /** リピート間隔 [msec] */
    private static final int REPEAT_DELAY = 100;

    /** リピート間隔 [msec] */
    private int repeatDelay = REPEAT_DELAY;

    /** 表示モード */
    private PickerSettings.ViewMode viewMode = PickerSettings.ViewMode.PREVIEW;
    
    /** 長押し中か */
    private boolean longPressActive = false;

    private boolean unused = false;
    
    /** 親ビューのハンドラ */
    private Handler parentHandler = null;
    
    /** ハンドラ */
    private Handler handler;
    
    /** Pickerボタンの座標修正値 */
    private int offset = 0;

    /** 印刷枚数を上げるボタン */
    private ImageButton increaseButton = null;

    /** 印刷枚数を下げるボタン */
    private ImageButton decreaseButton = null;
    
    /** これまでに印刷した枚数を示すテキスト */
    private FontFitTextView nowPrintView = null;
    
    /** 次回印刷枚数を表すテキスト */
    private FontFitTextView printView = null;

    /** ピッカー設定 */
    private PickerSettings config;

    /**
     * 枚数変化用の Runnable
     */
    private final Runnable repeatRunnable = new Runnable() {
        // Each run steps printCount by one and reposts itself after repeatDelay while its flag is
        // set. Example with endValue 100 and printCount 98: the first run gives 99 and reposts;
        // the second gives 100, reposts, disables "+" and clears the flags; the third run finds no
        // flag set and does nothing, which ends the chain.
        @Override
        public void run() {
            // 「＋」ボタン
            if (increasing) {
                // Guards the case where the count is already at the maximum when the long press
                // starts or is resumed, so it never passes endValue.
                if (printCount < endValue) {
                    printCount++;
                    printView.setText(String.valueOf(printCount));
                    
                    // ハンドラ
                    handler.postDelayed(this, repeatDelay);
                    
                    // 親のハンドラに通知
                    notifyParent(true);
                    
                    // 最大値
                    if (printCount == endValue) {
                        // The repost above is already queued, so clearing the flags here is what
                        // stops the next run from stepping again.
                        increaseButton.setEnabled(false);
                        
                        increasing = false;
                        longPressActive = false;
                    }
                }
            } // 「－」ボタン
            else if (decreasing) {
                // Mirror of the "+" branch; the count never goes below startValue.
                if (printCount > startValue) {
                    printCount--;
                    printView.setText(String.valueOf(printCount));
                    
                    // ハンドラ
                    handler.postDelayed(this, repeatDelay);
                    
                    // 親のハンドラに通知
                    notifyParent(false);
                    
                    // 最小値
                    if (printCount == startValue) {
                        // As with "+", the queued run sees decreasing false and stops; "+" is not
                        // re-enabled here, because onLongClick already did that when the press
                        // started at endValue.
                        decreaseButton.setEnabled(false);
                        
                        decreasing = false;
                        longPressActive = false;
                    }
                }
            }
        }
    };

    /**
     * 選定ピッカーの生成
     * 
     * @param context  コンテキスト
     * @param attrs    属性
     */
    public RadialNumberSelectPicker(final Context context,
            final AttributeSet attrs) {
        // Chooses one of two layouts by printer model and attaches it directly to this
        // LinearLayout, so the count views can be found as children.
        super(context, attrs);

        // レイアウト
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (PrinterSettings.isPrinterModelSp3(getContext())) {
            inflater.inflate(LayoutIds.radialNumberSelectPickerSp3, this, true);
        } else {
            inflater.inflate(LayoutIds.radialNumberSelectPicker, this, true);
        }

        // ビュー初期化
        initViews();
    }

    /**
     * ビューの初期化
     */
    private void initViews() {
        // ビュー参照
        try {
            // If a view is missing or of another type, the exception is swallowed and the field
            // stays null; the null checks below keep initialisation from failing in that case.
            nowPrintView = (FontFitTextView) findViewById(ViewIds.nowPrintCountText);
            printView = (FontFitTextView) findViewById(ViewIds.printCountText);
        } catch (Exception e) {
        }

        // Starts the next count at defaultPrintCount (3) and the "so far" count at startValue (1);
        // setters cannot have run yet, so these are always the field defaults.
        if (null != printView) {
            setPrintCount(defaultPrintCount);
        }
        if (null != nowPrintView) {
            setNowPrintCount(startValue);
        }

        // ハンドラ
        handler = new Handler();
    }

    /**
     * ボタンの配置のセット。
     * 
     * @param l  レイアウトの左位置
     * @param t  レイアウトの上位置
     * @param r  レイアウトの右位置
     * @param b  レイアウトの下位置
     */
    private void layoutButtons(final int l, final int t, final int r,
            final int b) {
        // ボタンと親が揃っていなければ何もしない
        if (null == increaseButton || null == decreaseButton
                || null == getParent()) {
            // The buttons are set only by bindButtons, which also stores config and offset, so
            // nothing is placed before it runs or while the view is detached.
            return;
        }

        // ＳＰ３
        if (PrinterSettings.isPrinterModelSp3(getContext())) {
            // Both sides come from the width, so the buttons are square. Example: a width of 100
            // gives 90×90 buttons, centred with (100 − 90) / 2 = 5 px on each side.
            int buttonWidth = (int) Math.floor(getWidth() * 0.9f);
            int buttonHeight = (int) Math.floor(getWidth() * 0.9f);
            
            // 座標
            int[] pos = {0, 0};
            getLocationOnScreen(pos);
            
            // マージン
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    increaseButton.getLayoutParams();
            params.width = buttonWidth;
            params.height = buttonHeight;
            
            // The margins are absolute screen coordinates, shifted by config offsets. Example:
            // height 40 gives (int)(40 × 1.62) = 64, so "+" sits 90 + 64 + buttonOffsetY + offset
            // px above the picker's screen top.
            int margLeft = pos[0] + config.buttonOffsetX + (getWidth() - buttonWidth) / 2;
            int margTop = pos[1] - buttonHeight - (int) (getHeight() * 1.62f) - config.buttonOffsetY - offset;
            params.setMargins(margLeft, margTop, 0, 0); 
            increaseButton.setLayoutParams(params);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)
                    decreaseButton.getLayoutParams();
            params2.width = buttonWidth;
            params2.height = buttonHeight;
            // "−" sits one button height plus one picker height below "+".
            params2.setMargins(margLeft, margTop + (buttonHeight + getHeight()), 0, 0); 
            decreaseButton.setLayoutParams(params2);
            return;
        }
        
        // サイズ (直径)
        Rect rect = new Rect(0, 0,
                (int) Math.floor(getWidth() * 0.61),
                (int) Math.floor(getWidth() * 0.61));
        // ピッカーに対するオフセット
        int bX = (int) Math.floor(7.0d * getResources().getDisplayMetrics().density);
        // The horizontal nudge grows with density but is capped at 15 px. Example: density 2 gives
        // 14, density 3 gives 21, which becomes 15.
        if (15 < bX) {
            bX = 15;
        }
        // 上下ボタン間のオフセットＹ
        int bY = (int) Math.floor(6.5d * getResources().getDisplayMetrics().density);
        // ボタンを中央に寄せるためのオフセット値
        int offsetX = (getWidth() - rect.width()) / 2;
        // 補正値
        int correctY = (int) Math.floor(4.0d * getResources().getDisplayMetrics().density);
        
        // 親の表示領域
        Rect gvRect = new Rect();
        ((View) getParent()).getGlobalVisibleRect(gvRect);
        if (PrinterSettings.isPrinterModelSp3(getContext())) {
            // 手動で座標を取得する場合
            int[] pos = {0, 0};
            getLocationInWindow(pos);
            gvRect.left = pos[0] + (int) Math.floor(bX * 0.5);
            gvRect.top = pos[1] - rect.width() * 2 + correctY;
        }
        
        // マージン
        int margLeft = gvRect.left + l + offsetX + bX;
        int margTop = gvRect.top + t - rect.width();
        // Reduces to visible top + b − offset − bY + correctY, so "−" starts near the picker's
        // bottom edge while "+" sits one diameter above its top.
        int margBottom = (gvRect.top + t) + b - t - offset - bY + correctY;

        // 加算 「＋」ボタン
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                increaseButton.getLayoutParams();
        params.setMargins(margLeft, margTop - offset + bY - correctY, 0, 0);
        params.width = rect.width();
        params.height = rect.height();
        increaseButton.setLayoutParams(params);

        // 減算 「－」ボタン
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)
                decreaseButton.getLayoutParams();
        params2.setMargins(margLeft, margBottom, 0, 0);
        params2.width = rect.width();
        params2.height = rect.height();
        decreaseButton.setLayoutParams(params2);
    }

    /**
     * ボタンの表示切り替え。
     */
    private void updateButtonVisibility() {
        // ボタンの表示切り替え
        if (8 == increaseButton.getVisibility()
                || 8 == decreaseButton.getVisibility()) {
            // If either button reports visibility 8, both are set to 0; otherwise both are set to
            // 8. One call therefore flips a matched pair and brings a mismatched pair back in
            // line.
            setButtonsVisibility(0);
        } else {
            setButtonsVisibility(8);
        }
    }

    /**
     * ボタンの操作に対する枚数の値を変化させる。
     * 
     * @param id  ボタンID
     */
    private void stepByButton(final int id) {
        // The ids are compared rather than the View objects, so any view carrying the same id as a
        // bound button is treated as that button.
        if (id == increaseButton.getId()) {
            // 加算
            if (printCount < endValue) {
                printCount += 1;
                printView.setText(String.valueOf(printCount));
                // fitText runs only on tap steps; long-press steps and setPrintCount only set the
                // text.
                printView.fitText();

                // Moving up from the minimum must make "−" usable again. Example: startValue 1 and
                // printCount 1; a tap on "+" gives 2 and enables "−".
                decreaseButton.setEnabled(true);
                if (printCount == endValue) {
                    increaseButton.setEnabled(false);
                }
                
                // 親のハンドラに通知
                notifyParent(true);
            } else {
                // A tap while already at the maximum changes nothing and only makes sure "+" is
                // disabled.
                increaseButton.setEnabled(false);
            }
        } else if (id == decreaseButton.getId()) {
            // 減算
            if (printCount > startValue) {
                printCount -= 1;
                printView.setText(String.valueOf(printCount));
                printView.fitText();

                increaseButton.setEnabled(true);

                if (printCount == startValue) {
                    decreaseButton.setEnabled(false);
                }
                
                // 親のハンドラに通知
                notifyParent(false);
            } else {
                decreaseButton.setEnabled(false);
            }
        }
    }
    
    /**
     * 親ビューのハンドラに枚数の変化を通知する
     * @param increase  "+" ボタンの処理か否か
     */
    private void notifyParent(final boolean increase) {
        if (null == parentHandler) {
            return;
        }
        
        // The message carries only what, so the parent learns the direction but has to call
        // getPrintCount for the new value.
        Message message = Message.obtain();
        if (increase) {
            message.what = MESSAGE_NEXT;
        } else {
            message.what = MESSAGE_PREV;
        }
        parentHandler.sendMessage(message);
    }

    /**
     * 必要なレイアウトの設定をします。
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The buttons are repositioned after the picker's own layout on every pass, so they follow
        // moves and size changes.
        super.onLayout(changed, l, t, r, b);
        layoutButtons(l, t, r, b);
    }

    /**
     * In READONLY mode this returns false and starts nothing. Otherwise returning true consumes
     * the long press, so a click does not also fire; at a limit it returns false and nothing
     * repeats.
     */
    @Override
    public boolean onLongClick(final View view) {
        if (PickerSettings.ViewMode.READONLY == viewMode) {
            return false;
        }

        // 加算ボタンが長押しされた場合
        if (view.getId() == increaseButton.getId()) {
            if (printCount < endValue) {
                increasing = true;
                // post runs the first step on the handler's next turn, and repeatRunnable then
                // keeps reposting itself.
                handler.post(repeatRunnable);
                longPressActive = true;

                // Leaving the minimum needs "−" enabled, because the repeat loop itself never
                // re-enables the opposite button.
                if (printCount == startValue) {
                    decreaseButton.setEnabled(true);
                }
                
                // 真で戻る
                return true;
            }
        } // 減算ボタンが長押しされた場合
        else if (view.getId() == decreaseButton.getId()) {
            if (printCount > startValue) {
                decreasing = true;
                handler.post(repeatRunnable);
                longPressActive = true;

                if (printCount == endValue) {
                    increaseButton.setEnabled(true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only ACTION_UP and ACTION_CANCEL are acted on; they clear the flag of the touched button,
     * which lets the next queued repeat run end the chain.
     */
    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        // 指が離れたら長押しによる連続変化を止める
        if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {
            if (view.getId() == increaseButton.getId()) {
                increasing = false;
            } else if (view.getId() == decreaseButton.getId()) {
                decreasing = false;
            }
            longPressActive = false;
        }
        
        // false を返してクリック・長押しの処理を続けさせる
        return false;
    }

    /**
     * ボタンのビジビリティをセット。
     * 
     * @param visibility  ビジビリティ
     */
    public void setButtonsVisibility(final int visibility) {
        // ボタンのビジビリティ
        if (null == increaseButton || null == decreaseButton) {
            // Does nothing before bindButtons has supplied both buttons.
            return;
        }

        // 本体用を設定
        increaseButton.setVisibility(visibility);
        decreaseButton.setVisibility(visibility);

        // [+] ボタン
        if (printCount == endValue) {
            increaseButton.setEnabled(false);
        } else {
            increaseButton.setEnabled(true);
        }

        // [-] ボタン
        if (printCount == startValue) {
            decreaseButton.setEnabled(false);
        } else {
            decreaseButton.setEnabled(true);
        }
    }

    // Getter & Setter

    /**
     * 数値の最大値
     * 
     * @param endValue  最大値
     */
    public void setEndValue(final int endValue) {
        // Only stores the limit; printCount and the button states are not adjusted until the next
        // step or setButtonsVisibility call.
        this.endValue = endValue;
    }

    /**
     * 親ビューのハンドラをセット。
     * 
     * @param parentHandler  親ビューのハンドラ
     */
    public void setParentHandler(final Handler parentHandler) {
        this.parentHandler = parentHandler;
    }

    /**
     * 印刷枚数のセット。
     * 
     * @param printCount  印刷枚数
     */
    public void setPrintCount(final int printCount) {
        // No clamping to startValue..endValue, no button refresh and no parent notification;
        // printView must already be found.
        this.printCount = printCount;
        printView.setText(String.valueOf(printCount));
    }

    /**
     * 現在の印刷枚数のセット。
     * 
     * @param printCount  印刷枚数
     */
    public void setNowPrintCount(final int printCount) {
        // Only the display and the field change; nothing in this class steps this count.
        nowPrintCount = printCount;
        nowPrintView.setText(String.valueOf(printCount));
    }

    /**
     * 枚数の値と画面表示をセット。
     * 
     * @param str  "0,0" 形式の文字列
     */
    public void setCountString(final String str) {
        if (null == str) {
            return;
        }
        // Example: "2,5" sets the "so far" count to 2 and the next count to 5. Text without a
        // comma fails at params[1], and non-numeric text throws NumberFormatException from
        // Integer.valueOf.
        String[] params = str.split(",");
        setNowPrintCount(Integer.valueOf(params[0]));
        setPrintCount(Integer.valueOf(params[1]));
    }

    /**
     * 「これまで,次回」形式の文字列を返す。
     * 
     * @return  文字列
     */
    public String getCountString() {
        // The inverse of setCountString; for example, counts 1 and 3 give "1,3".
        return String.valueOf(nowPrintCount) + "," + String.valueOf(printCount);
    }

    /**
     * 加算ボタンもしくは減算ボタンが押された場合の処理。
     */
    @Override
    public void onClick(final View view) {
        // READONLY ignores taps entirely; PREVIEW still accepts them if the buttons can be
        // reached.
        if (PickerSettings.ViewMode.READONLY == viewMode) {
            return;
        }

        // 加算
        if (view.getId() == increaseButton.getId()
                || view.getId() == decreaseButton.getId()) {
            stepByButton(view.getId());
        }
    }

    /**
     * 現在の印刷枚数
     * 
     * @return 現在の印刷枚数
     */
    public int getNowPrintCount() {
        return nowPrintCount;
    }

    /**
     * 次回の印刷枚数を返す
     * 
     * @return  印刷枚数
     */
    public int getPrintCount() {
        return printCount;
    }

    /**
     * 印刷枚数の最小値
     * 
     * @param startValue  最小値
     */
    public void setStartValue(final int startValue) {
        this.startValue = startValue;
    }
    
    /**
     * ボタンを隠す。
     */
    public void hideButtons() {
        if (null != increaseButton) {
            // Only VISIBLE buttons are hidden; an INVISIBLE button is left as it is, and enabled
            // states are untouched.
            if (increaseButton.getVisibility() == View.VISIBLE) {
                increaseButton.setVisibility(View.GONE);
            }
        }
        if (null != decreaseButton) {
            if (decreaseButton.getVisibility() == View.VISIBLE) {
                decreaseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * 枚数を初期値に戻す。
     */
    public void reset() {
        // Restores the initial counts without notifying the parent or refreshing the buttons.
        setPrintCount(defaultPrintCount);
        setNowPrintCount(startValue);
    }

    /**
     * 長押し中かを返す。
     * 
     * @return  長押し中なら true
     */
    public boolean isLongPressActive() {
        // True from the start of a long-press repeat until the finger lifts or the count reaches a
        // limit.
        return longPressActive;
    }
    
    /**
     * Pickerボタンと座標修正値を設定
     * @param up 加算ボタン
     * @param down 減算ボタン
     * @param offsetY y座標修正値
     * @param settings ピッカー設定
     */
    public void bindButtons(
            final ImageButton up,
            final ImageButton down,
            final int offsetY,
            final PickerSettings settings) {
        // config and offset are replaced on every call, but the buttons are only taken and wired
        // up on the first call; later buttons are ignored.
        config = settings;
        offset = offsetY;
        
        // 現在設定されてるボタンが無い場合に新選定ボタンへ入れかえる
        if (null == increaseButton) {
            increaseButton = up;
            increaseButton.setOnClickListener(this);
            increaseButton.setOnLongClickListener(this);
            increaseButton.setOnTouchListener(this);
        }
        
        if (null == decreaseButton) {
            decreaseButton = down;
            decreaseButton.setOnClickListener(this);
            decreaseButton.setOnLongClickListener(this);
            decreaseButton.setOnTouchListener(this);
        }
        // Toggles visibility, so every call to bindButtons flips the pair between shown and
        // hidden.
        updateButtonVisibility();
    }

    /**
     * ピッカーの表示状態をセット。
     * 
     * @param viewMode  表示状態
     */
    public void setViewMode(final PickerSettings.ViewMode viewMode) {
        this.viewMode = viewMode;

        // PREVIEW and READONLY look the same; READONLY differs only in that onClick and
        // onLongClick check viewMode and refuse input.
        switch (viewMode) {
            case PREVIEW:
                setButtonsVisibility(View.GONE);
                printView.setBackgroundDrawable(null);
                break;
            case EDIT:
                setButtonsVisibility(View.VISIBLE);
                // Only EDIT gives the count its editing background; the other modes clear it by
                // passing null.
                printView.setBackgroundDrawable(
                        getResources().getDrawable(DrawableIds.pickerEditBackground));
                break;
            case READONLY:
                setButtonsVisibility(View.GONE);
                printView.setBackgroundDrawable(null);
                break;
            default:
                break;
        }
    }
}
