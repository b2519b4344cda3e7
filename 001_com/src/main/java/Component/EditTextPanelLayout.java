/*
 * Builds and drives the panel strip under the text editor: a top spacer panel, a toolbar row
 * pinned to the bottom, and an option area above the toolbar that holds either the font panel or
 * the color panel. The owner first calls initializeView, which inflates the layout, caches every
 * child view, sizes the panels from the screen width and wires the click listeners. It then calls
 * bindEditItem before the font or color buttons are used, because those listeners dereference
 * editItem. Toolbar touches near the left and right edges are classified in onInterceptTouchEvent
 * into cancel, keyboard or OK, and stored in selected for the owner to read through getSelect. The
 * font and color buttons toggle their panels through ordinary click listeners. Both panels share
 * panelHeight, which is the unit for the top panel, the toolbar and the option area.
 */
package Component;

import app.editor.InstaxUtil;
import app.model.TextFrameView;
import app.ui.ResourceGroupC;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsG;

import com.elsadex.instaxshare.PrintTemplate;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * テキスト編集画面の下のパネル群
 */
public class EditTextPanelLayout extends RelativeLayout {
    //編集ボックスの高さ
    private RelativeLayout topPanel;
    //ボタンエリアの高さを含んだサイズ
    private RelativeLayout bottomPanel;
    //ボタンエリアのサイズ
    private LinearLayout toolbar;
    //フォントパネルに関する設定用クラス
    private FontFormatPanelLayout fontFormatPanel;
    //キャンセルボタン
    private ImageButton cancelButton;
    //OKボタン
    private ImageButton okButton;
    //キーボードボタン
    private ImageButton keyboardButton;
    //フォントボタン
    private ImageButton fontButton;
    //カラーボタン
    private ImageButton colorButton;
    //カラーパネル
    private LinearLayout colorPanel;
    //色設定用のUIクラス
    private ColorPickerView colorPickerView;
    //文字色設定ボタン
    private ImageButton textColorButton;
    //縁取り色設定ボタン
    private ImageButton borderColorButton;
    //背景色設定ボタン
    private ImageButton backgroundColorButton;
    //ハンドラー
    private Handler handler;
    //編集中テキストビューアイテム
    private TextFrameView editItem;
    /**
     * Height of one panel unit in pixels, set by layoutPanels; the top panel is either one unit or
     * three units tall.
     */
    private int panelHeight;

    private String tag = "EditTextPanelLayout";

    //コンストラクタ
    public EditTextPanelLayout(Context context, AttributeSet attrs) {
        // Only the context is stored here; every view field stays null until initializeView runs,
        // so no other method may be called before it.
        super(context, attrs);
        this.context = context;
    }

    /**
     * Value recorded by onInterceptTouchEvent; NONE means the last touch hit no intercepted
     * toolbar zone. FONT and COLOR are never assigned by the shown code.
     */
    public enum PanelSelection {
        NONE,
        CANCEL,
        OK,
        KEYBOARD,
        FONT,
        COLOR
    }

    //初期化
    public void initializeView(Handler handler, int width, int height) {
        InstaxUtil.logDebug(tag, "initializeView");
        // Inflating with this as the root attaches the layout's children directly to this
        // RelativeLayout, so the findViewById calls below search those children.
        LayoutInflater.from(context).inflate(ResourceIdsG.editTextPanel, this);
        this.handler = handler;
        topPanel = (RelativeLayout) this.findViewById(ResourceIdsE.topPanel);
        bottomPanel = (RelativeLayout) this.findViewById(ResourceIdsE.bottomPanel);
        fontFormatPanel = (FontFormatPanelLayout) this.findViewById(ResourceIdsE.fontFormatPanel);
        toolbar = (LinearLayout) this.findViewById(ResourceIdsE.toolbar);
        cancelButton = (ImageButton) this.findViewById(ResourceIdsE.cancelButton);
        okButton = (ImageButton) this.findViewById(ResourceIdsE.okButton);
        keyboardButton = (ImageButton) this.findViewById(ResourceIdsE.keyboardButton);
        fontButton = (ImageButton) this.findViewById(ResourceIdsE.fontButton);
        colorButton = (ImageButton) this.findViewById(ResourceIdsE.colorButton);
        colorPanel = (LinearLayout) this.findViewById(ResourceIdsE.colorPanel);
        colorPickerView = (ColorPickerView) this.findViewById(ResourceIdsE.colorPickerView);
        colorPickerView.setColorTextVisibility(View.GONE);
        textColorButton = (ImageButton) this.findViewById(ResourceIdsE.textColorButton);
        borderColorButton = (ImageButton) this.findViewById(ResourceIdsE.borderColorButton);
        backgroundColorButton = (ImageButton) this.findViewById(ResourceIdsE.backgroundColorButton);
        this.width = width;
        this.height = height;
        // The screen size is handed down so the color picker and the font panel size themselves
        // from the same width and height used here.
        colorPickerView.initialize(0.795, this.handler, width, height);
        fontFormatPanel.initialize(this.handler, width, height);
        // Layout must run before hideOptionPanels, because hiding resets the top panel to
        // panelHeight and that value is computed in layoutPanels.
        layoutPanels();
        // コントロールを隠す。
        hideOptionPanels();
        // Listeners are bound last, after every button field has been looked up, so none of them
        // captures a null view.
        bindClickListeners();
    }

    /**
     * 各パネルを動的にレイアウトする
     *
     */
    private void layoutPanels() {
        // 編集パネルの高さ(可変)。
        panelHeight = (int) (width * 0.115);
        // panelHeight is 11.5% of the width, truncated; for a 1080 px wide screen that is (int)
        // 124.2 = 124 px, and the top panel starts at that height.
        this.setTopPanelHeight(panelHeight);

        // ボタンボードの高さ(固定)。
        RelativeLayout.LayoutParams middleLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, panelHeight);
        // The toolbar is one unit tall and pinned to the bottom edge, so its top coordinate is
        // what onInterceptTouchEvent compares touches against.
        middleLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toolbar.setLayoutParams(middleLayout);

        //ボタンエリアのトータルのサイズ(固定)
        RelativeLayout.LayoutParams btmLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, panelHeight * 2);
        // The option area is two units tall and sits directly above the toolbar. With panelHeight
        // 124 it is 248 px, which fits under a top panel that grows to 372 px.
        btmLayout.addRule(RelativeLayout.ABOVE, ResourceIdsE.toolbar);
        bottomPanel.setLayoutParams(btmLayout);
    }

    //選択状態
    private PanelSelection selected = PanelSelection.NONE;
    //画面の幅、高さ
    private int width = 0;
    private int height = 0;
    private Context context;


    /**
     * PanelSelection情報を取得する
     **/
    public PanelSelection getSelect() {
        // Reflects only the most recent touch seen by onInterceptTouchEvent, because that method
        // resets the value to NONE on every event.
        return selected;
    }

    /**
     * パネルの高さをセットする
     *
     * @param height 高さ
     */
    private void setTopPanelHeight(int height) {
        // Replaces the whole LayoutParams with a full-width block of the given height; any rules
        // or margins the top panel had before are dropped.
        RelativeLayout.LayoutParams topLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        topPanel.setLayoutParams(topLayout);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // タッチイベントが各ボタンの座標内であるかどうかを判断し処理する。
        int buttonSize = this.height / 5;

        // Reset on every event, including moves and lifts, so a stale selection never survives a
        // later touch outside the zones.
        selected = PanelSelection.NONE;
        // Only touches below the toolbar's top edge are examined; touches on the panels above
        // always pass through to the children.
        if (ev.getY() > toolbar.getTop()) {
            selected = PanelSelection.NONE;
            float x = ev.getX();

            // Zones are multiples of a fifth of the screen height measured along x. With height
            // 1920 the size is 384: x < 384 is cancel, 384 to 767 is keyboard, x > 1536 is OK. The
            // band from 768 to 1536 is not intercepted, so it reaches the child views, including
            // the font and color buttons.
            if (buttonSize > x) {
                // キャンセルボタン。
                InstaxUtil.logDebug(tag, "キャンセルボタン押下");
                // Cancel shrinks the top panel back to one unit and clears both toggle highlights,
                // but it leaves the option panels' visibility as it is.
                setTopPanelHeight(panelHeight);

                selected = PanelSelection.CANCEL;
                colorButton.setSelected(false);
                ((TextView) this.findViewById(ResourceIdsE.colorButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                fontButton.setSelected(false);
                ((TextView) this.findViewById(ResourceIdsE.fontButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                // Returning true intercepts the gesture, so the buttons underneath receive a
                // cancel and their own click listeners do not run for this touch.
                return true;
            } else if (buttonSize * 2 > x) {
                // キーボード区域
                InstaxUtil.logDebug(tag, "キーボードボタン押下");
                // Keyboard closes every option panel with GONE, the same way hideOptionPanels
                // does, so the edit area can sit above the keyboard.
                bottomPanel.setVisibility(GONE);
                fontFormatPanel.setVisibility(GONE);
                colorPanel.setVisibility(GONE);
                setTopPanelHeight(panelHeight);

                selected = PanelSelection.KEYBOARD;
                colorButton.setSelected(false);
                ((TextView) this.findViewById(ResourceIdsE.colorButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                fontButton.setSelected(false);
                ((TextView) this.findViewById(ResourceIdsE.fontButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                return true;
            } else if (buttonSize * 4 < x) {
                // OKボタン。
                InstaxUtil.logDebug(tag, "OKボタン押下");
                bottomPanel.setVisibility(GONE);
                // OK hides the option area with GONE but only makes the two inner panels
                // INVISIBLE; the font and color toggles test for VISIBLE, so either branch still
                // reopens them correctly.
                fontFormatPanel.setVisibility(INVISIBLE);
                colorPanel.setVisibility(INVISIBLE);
                setTopPanelHeight(panelHeight);

                colorButton.setSelected(false);
                ((TextView) this.findViewById(ResourceIdsE.colorButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                fontButton.setSelected(false);
                ((TextView) this.findViewById(ResourceIdsE.fontButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                selected = PanelSelection.OK;
                return true;
            }
        }
        // Touches outside the three zones are not intercepted and follow normal dispatch.
        return false;
    }

    //編集ボタンエリアの隠し
    public void hideOptionPanels() {
        // ボタンエリア
        bottomPanel.setVisibility(View.GONE);
        // フォント編集エリア
        fontFormatPanel.setVisibility(View.GONE);
        // カラー編集エリア
        colorPanel.setVisibility(View.GONE);
        // With every option panel hidden, the top panel returns to a single unit. The order
        // matters: layoutPanels must already have set panelHeight.
        setTopPanelHeight(panelHeight);
    }

    //バインドボタン
    private void bindClickListeners() {
        // フォントパネル
        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstaxUtil.logDebug(tag, "フォントボタン押下");
                // A second press on an open font panel closes it; the option area stays visible,
                // but its contents become INVISIBLE.
                if (fontFormatPanel.getVisibility() == View.VISIBLE) {
                    fontFormatPanel.setVisibility(View.INVISIBLE);
                    setTopPanelHeight(panelHeight);
                    colorButton.setSelected(false);
                    ((TextView) EditTextPanelLayout.this.findViewById(ResourceIdsE.colorButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                    fontButton.setSelected(false);
                    ((TextView) EditTextPanelLayout.this.findViewById(ResourceIdsE.fontButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                } else {
                    colorButton.setSelected(false);
                    ((TextView) EditTextPanelLayout.this.findViewById(ResourceIdsE.colorButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                    fontButton.setSelected(true);
                    ((TextView) EditTextPanelLayout.this.findViewById(ResourceIdsE.fontButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelSelected));
                    // Opening grows the top panel to three units (372 px when panelHeight is 124),
                    // which covers the two-unit option area plus the toolbar row.
                    setTopPanelHeight(panelHeight * 3);
                    bottomPanel.setVisibility(View.VISIBLE);
                    fontFormatPanel.setVisibility(View.VISIBLE);
                    colorPanel.setVisibility(View.INVISIBLE);
                    // Requires bindEditItem to have run; otherwise editItem is null here and the
                    // call throws.
                    editItem.setVisibilityFrame(View.VISIBLE);

                }
            }
        });
        // カラーパネル
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstaxUtil.logDebug(tag, "カラーボタン押下");
                // Mirrors the font toggle: an open color panel closes, and a closed one opens
                // while the font panel is set INVISIBLE, so at most one of the two is visible
                // after either click.
                if (colorPanel.getVisibility() == View.VISIBLE) {
                    colorPanel.setVisibility(View.INVISIBLE);
                    setTopPanelHeight(panelHeight);
                    colorButton.setSelected(false);
                    ((TextView) EditTextPanelLayout.this.findViewById(ResourceIdsE.colorButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                    fontButton.setSelected(false);
                    ((TextView) EditTextPanelLayout.this.findViewById(ResourceIdsE.fontButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                } else {
                    setTopPanelHeight(panelHeight * 3);
                    fontButton.setSelected(false);
                    ((TextView) EditTextPanelLayout.this.findViewById(ResourceIdsE.fontButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelNormal));
                    colorButton.setSelected(true);
                    ((TextView) EditTextPanelLayout.this.findViewById(ResourceIdsE.colorButtonLabel)).setTextColor(getResources().getColor(ResourceGroupC.labelSelected));
                    bottomPanel.setVisibility(View.VISIBLE);
                    colorPanel.setVisibility(View.VISIBLE);
                    fontFormatPanel.setVisibility(View.INVISIBLE);
                    // Same precondition as the font toggle: editItem must already be bound.
                    editItem.setVisibilityFrame(View.VISIBLE);
                }
            }
        });
        // テキストボタン
        textColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three target buttons act as a radio group: each click deselects the other
                // two and tells the picker which attribute the next color applies to.
                borderColorButton.setSelected(false);
                backgroundColorButton.setSelected(false);
                textColorButton.setSelected(true);
                colorPickerView.setColorTarget(ColorPickerView.ColorTarget.TEXT);
            }
        });
        // 枠線ボタン
        borderColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                textColorButton.setSelected(false);
                backgroundColorButton.setSelected(false);
                borderColorButton.setSelected(true);
                colorPickerView.setColorTarget(ColorPickerView.ColorTarget.BORDER);
            }
        });
        // 背景色ボタン
        backgroundColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                textColorButton.setSelected(false);
                borderColorButton.setSelected(false);
                backgroundColorButton.setSelected(true);
                colorPickerView.setColorTarget(ColorPickerView.ColorTarget.BACKGROUND);
            }
        });
    }

    //テキストアイテムのバインド
    public void bindEditItem(TextFrameView item, List preSets) {
        // Replaces the bound item; later font and color toggles call setVisibilityFrame on this
        // new item.
        editItem = item;
        // Letter spacing is truncated to an int. The two alignment enums are looked up by ordinal
        // from the item's offset left and top, so an ordinal outside either enum's range throws
        // ArrayIndexOutOfBoundsException.
        fontFormatPanel.setFontState((int) editItem.getEditText().getTextStyle().getLetterSpacing(), PrintTemplate.VerticalAlign.values()[editItem.getEditText().getOffset().getLeft()]
                , PrintTemplate.HorizontalAlign.values()[editItem.getEditText().getOffset().getTop()]);
        // preSets is passed through unchanged to the color picker, which also receives the item it
        // will recolor.
        colorPickerView.setEditItem(item, preSets);

        // Each bind resets the target trio to text color, matching the default the picker is
        // expected to edit first.
        borderColorButton.setSelected(false);
        backgroundColorButton.setSelected(false);
        textColorButton.setSelected(true);

    }

    //選択状態の変更
    public void setBtnSelected(boolean isSelected) {
        // Sets both toggle buttons and both labels to the same state at once; it does not show or
        // hide any panel.
        colorButton.setSelected(isSelected);
        ((TextView) this.findViewById(ResourceIdsE.colorButtonLabel)).setTextColor(getResources().getColor(
                isSelected ? ResourceGroupC.labelSelected : ResourceGroupC.labelNormal));
        fontButton.setSelected(isSelected);
        ((TextView) this.findViewById(ResourceIdsE.fontButtonLabel)).setTextColor(getResources().getColor(
                isSelected ? ResourceGroupC.labelSelected : ResourceGroupC.labelNormal));
    }

}
