package com.elsadex.instaxshare;

import Component.EditTextCustom;
import Component.EditTextPanelLayout;
import Component.FontFitWithWidthTextView;
import Component.MaskImageView;

import firmware.PrinterStatus;

import app.model.SingleButtonDialog;
import app.model.TextFrameView;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.List;
import java.util.Map;

import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.WifiControl2;
import app.printer.PrinterInfoDialog;
import app.ui.BaseActivity;
import app.ui.InstaxControl;
import app.ui.LogViewDialog;
import app.ui.ProgressDialog2;
import app.ui.ResourceIdsE;

import analytics.Analytics;

public class MyTemplatePreviewActivity extends BaseActivity implements Handler.Callback
{
  private int canvasWidth;
  private InstaxControlDialog confirmDialog;
  private ImageView backgroundImage;
  private LogViewDialog logViewDialog;
  private ImageView overlayImage;
  private String templateId;
  private String templateName;
  private LinearLayout bottomBar;
  private PrinterStatus printerStatus;
  private Activity activity;
  private ProgressDialog2 progressDialog;
  private ErrorDialogManager dialogHelper;
  private DisplayMetrics displayMetrics;
  private int beforeIndex;
  private int afterIndex;
  private boolean[] editFlags;
  private RelativeLayout topToolbar;
  private FontFitWithWidthTextView hintText;
  private FontFitWithWidthTextView insertedText;
  private View headerView;
  private View logButton;
  private ImageButton topCancelButton;
  private FontFitWithWidthTextView titleText;
  private RelativeLayout previewLayout;
  private RelativeLayout editLayout;
  private LinearLayout toolLayout;
  private ImageButton topNextImageButton;
  private ImageButton defaultTemplateButton;
  private RelativeLayout textPanelLayout;
  private int canvasHeight;
  private ImageButton resetEditButton;
  private HorizontalScrollView toolScroll;
  private SingleButtonDialog dialog;
  private RelativeLayout rootLayout;
  private LinearLayout actionLayout;
  private int fontSize;
  private ImageButton templateButton;
  private ImageButton imageEditButton;
  private EditTextPanelLayout layoutPanel;
  private ImageButton saveButton;
  private ImageButton imageTabButton;
  private ImageButton textTabButton;
  private RelativeLayout editPanelContainer;
  private Button printButton;
  private List templateList;
  private EditTextCustom editText;
  private Button connectPrintButton;
  private LinearLayout pageButtons;
  private PrinterInfoDialog printerInfoDialog;
  private ImageButton prevButton;
  private TextView hintText2;
  private ImageButton addButton2;
  private Map templateData;
  private InstaxControlDialog alertDialog;
  private InstaxControlDialog customDialog;
  private String logTag = "MyTemplatePreviewActivity";
  private final int requestCode;
  private MaskImageView maskImageView;
  private boolean printerConnected;
  private boolean printing;
  private EditMode mode;
  private boolean fromTemplate;
  private int pageIndex;
  private boolean isEdited;
  private boolean isImageEditting;
  private boolean keyboardVisible;
  private boolean justCreated;
  private boolean uploadStarted;
  private EditState editState;
  private PrintTemplate template;
  private int cvsWidth;
  private int cvsHeight;
  private boolean checkTemplate;
  private boolean fromLifecycle;
  private boolean textChanged;

  /**
   * Screen modes of the preview. The image tab selects IMAGE_EDIT_MODE. The text tab, the save
   * button and Enter select TEXT_APPEARANCE_MODE.
   */
  private enum EditMode
  {
    PREVIEW_MODE,
    IMAGE_EDIT_MODE,
    TEXT_APPEARANCE_MODE,
    TEXT_CHANGE_MODE
  }

  /**
   * Mirrors the edit box into the selected text part as the user types.
   */
  private class EditTextWatcher implements TextWatcher
  {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      // Each keystroke is copied into the selected text part at once. Typing is ignored while no
      // part is selected.
      if (getSelectedTextPart(MyTemplatePreviewActivity.this) != null)
      {
        MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
        callSetTextOfPart(activity, getSelectedTextPart(activity), s.toString());
      }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  }

  /**
   * Wires every control on this screen. The views must already be bound, because each one is
   * dereferenced here.
   */
  private void setupListeners()
  {
    connectPrintButton.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          // Print work starts on ACTION_DOWN and only when the exclusive-touch check and canPrint
          // both pass.
          if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && canPrint(MyTemplatePreviewActivity.this))
          {
            Analytics.sendEvent(getApplicationContext(), "ImagePreview", "ImagePreview_ConnectAndPrint");
            MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
            if (InstaxUtil.checkLocationPermission(activity, getHandler(activity)))
            {
              // The sent and started flags are cleared before each new request, so state left from
              // an earlier print does not carry into this one.
              setImageShown(MyTemplatePreviewActivity.this, false);
              InstaxControl.getInstance().setImageSent(false);
              InstaxControl.getInstance().setPrintStarted(false);
              setPrintRequested(MyTemplatePreviewActivity.this, true);
              getProgressDialog(MyTemplatePreviewActivity.this).showProgress();
              // Connecting is handed to this activity's handler as message 600 rather than
              // printing directly. Unlike the print button, no SSID comparison is made on this
              // path.
              Message msg = Message.obtain();
              msg.what = 600;
              getHandler(MyTemplatePreviewActivity.this).sendMessage(msg);
            }
          }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
          // The same call also receives the UP or CANCEL event, so it sees the end of every
          // gesture that began with DOWN.
          InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
        }
        // Returning false leaves the event to the button's own handling.
        return false;
      }
    });

    printButton.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && canPrint(MyTemplatePreviewActivity.this))
          {
            Analytics.sendEvent(getApplicationContext(), "ImagePreview", "ImagePreview_Print");
            setImageShown(MyTemplatePreviewActivity.this, false);
            InstaxControl.getInstance().setImageSent(false);
            InstaxControl.getInstance().setPrintStarted(false);
            setPrintRequested(MyTemplatePreviewActivity.this, true);

            // the phone must still be joined to the printer that was selected
            if (!WifiControl2.getInstance().getSelectedSsid().equals(WifiControl2.getInstance().getCurrentSsid()))
            {
              // On an SSID mismatch the request is rolled back and the print buttons are
              // re-enabled, so the user can try again after rejoining the printer.
              getErrorDialogManager(MyTemplatePreviewActivity.this)
                  .showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
              setPrintReady(MyTemplatePreviewActivity.this, false);
              resetPrintState(MyTemplatePreviewActivity.this);
              enablePrintButtons(MyTemplatePreviewActivity.this);
            }
            else
            {
              getProgressDialog(MyTemplatePreviewActivity.this).showProgress();
              InstaxControl.getInstance().runMode(2);
              startPrint(MyTemplatePreviewActivity.this);
            }
          }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
          InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
        }
        return false;
      }
    });

    findViewById(ResourceIdsE.printer_info).setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && canPrint(MyTemplatePreviewActivity.this)
              && canShowPrinterInfo(MyTemplatePreviewActivity.this))
          {
            // The analytics category follows the print state. Sending with the image not yet sent
            // logs as DataSending, and sending with the image already sent logs as Printing. A
            // busy printer or no transfer in progress logs as ImagePreview.
            if (isSendingData(MyTemplatePreviewActivity.this) && !InstaxControl.getInstance().isImageSent()
                && !isPrinterBusy(MyTemplatePreviewActivity.this))
            {
              Analytics.sendEvent(getApplicationContext(), "DataSending", "DataSending_PrinterInfo");
            }
            else if (isSendingData(MyTemplatePreviewActivity.this) && InstaxControl.getInstance().isImageSent()
                && !isPrinterBusy(MyTemplatePreviewActivity.this))
            {
              Analytics.sendEvent(getApplicationContext(), "Printing", "Printing_PrinterInfo");
            }
            else
            {
              Analytics.sendEvent(getApplicationContext(), "ImagePreview", "ImagePreview_PrinterInfo");
            }

            // The dialog is built once and reused. Content setup and the handler are attached only
            // at creation.
            if (getPrinterInfoDialog(MyTemplatePreviewActivity.this) == null)
            {
              setPrinterInfoDialog(MyTemplatePreviewActivity.this,
                  new PrinterInfoDialog(getDialogContext(MyTemplatePreviewActivity.this)));
              getPrinterInfoDialog(MyTemplatePreviewActivity.this).initContent();
              getPrinterInfoDialog(MyTemplatePreviewActivity.this).setHandler(getHandler(MyTemplatePreviewActivity.this));
            }
            getPrinterInfoDialog(MyTemplatePreviewActivity.this)
                .showPrinterInfo(getPrinterStatus(MyTemplatePreviewActivity.this),
                    getDeviceName(MyTemplatePreviewActivity.this));
          }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
          InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
        }
        return false;
      }
    });

    // The log button is shown and wired only when InstaxUtil.isDebug() is true.
    if (InstaxUtil.isDebug())
    {
      logButton.setVisibility(View.VISIBLE);
      logButton.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            // The first tap builds and sets up the log view. Later taps only refresh it before
            // showing.
            if (getLogViewDialog(MyTemplatePreviewActivity.this) == null)
            {
              setLogViewDialog(MyTemplatePreviewActivity.this, new LogViewDialog(MyTemplatePreviewActivity.this));
              getLogViewDialog(MyTemplatePreviewActivity.this).setupViews();
            }
            else
            {
              getLogViewDialog(MyTemplatePreviewActivity.this).refreshLog();
            }
            getLogViewDialog(MyTemplatePreviewActivity.this).showAtBottom();
          }
          return false;
        }
      });
    }

    imageEditButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "mImageBtnEdit touch");
        // Past 30 pages no more images may be added, and the limit message is shown instead of the
        // album or the editor.
        if (getPageList(MyTemplatePreviewActivity.this).size() >= 30)
        {
          getAlertDialog(MyTemplatePreviewActivity.this).setupImageLimit(30);
          getAlertDialog(MyTemplatePreviewActivity.this).show();
          return;
        }
        // With no image yet the album is opened first. Either way the image editor is started
        // afterwards.
        if (!getEditState(MyTemplatePreviewActivity.this).hasImage())
        {
          openPhotoAlbum(MyTemplatePreviewActivity.this);
        }
        else
        {
          Analytics.sendScreen(getApplicationContext(), "MyTemplateImageEdit");
        }
        startImageEdit(MyTemplatePreviewActivity.this);
      }
    });

    templateButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "mImageBtnTemplate touch");
        // The same 30-page limit applies before a template can be chosen, and it is checked ahead
        // of the edited-template warning.
        if (getPageList(MyTemplatePreviewActivity.this).size() >= 30)
        {
          getAlertDialog(MyTemplatePreviewActivity.this).setupTemplateLimit(30);
          getAlertDialog(MyTemplatePreviewActivity.this).show();
          return;
        }
        if (isTemplateEdited(MyTemplatePreviewActivity.this))
        {
          getAlertDialog(MyTemplatePreviewActivity.this).setupTemplateWarning();
          getAlertDialog(MyTemplatePreviewActivity.this).show();
          return;
        }
        showTemplateSelect(MyTemplatePreviewActivity.this);
      }
    });

    layoutPanel.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "mLayoutEditText touch");
        // Every event other than ACTION_UP is consumed. Returning true on ACTION_DOWN is what
        // keeps the later ACTION_UP coming to this listener, so the panel acts only when the
        // finger is released.
        if (event.getAction() != MotionEvent.ACTION_UP)
        {
          return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP
            && getEditTextLayout(MyTemplatePreviewActivity.this).getSelect() == EditTextPanelLayout.PanelSelection.OK)
        {
          InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "OKボタン押下");
          Analytics.sendScreen(getApplicationContext(), "MyTemplatePreview");
          commitEditText(MyTemplatePreviewActivity.this);
        }
        if (event.getAction() == MotionEvent.ACTION_UP
            && getEditTextLayout(MyTemplatePreviewActivity.this).getSelect() == EditTextPanelLayout.PanelSelection.CANCEL)
        {
          InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "キャンセルボタン押下");
          MyTemplatePreviewActivity.this.finishScreen();
        }
        if (event.getAction() == MotionEvent.ACTION_UP
            && getEditTextLayout(MyTemplatePreviewActivity.this).getSelect() == EditTextPanelLayout.PanelSelection.KEYBOARD)
        {
          InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "キーボードボタン押下");
          openTextInput(MyTemplatePreviewActivity.this);
        }
        return true;
      }
    });

    editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        Context context = MyTemplatePreviewActivity.this;
        context.getApplicationContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard flag is set before the soft input is shown or hidden in each branch.
        if (hasFocus)
        {
          // キーボード表示時の処理
          setKeyboardVisible(MyTemplatePreviewActivity.this, true);
          imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
          // キーボードクローズ時の処理
          setKeyboardVisible(MyTemplatePreviewActivity.this, false);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // Edge-to-edge padding is reapplied on every focus change, after the keyboard flag has
        // been updated.
        MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
        activity.setEdgeToEdgePadding(activity.getWindow().getDecorView().getRootView());
      }
    });

    editText.addTextChangedListener(new EditTextWatcher());

    editText.setOnKeyListener(new View.OnKeyListener()
    {
      @Override
      public boolean onKey(View view, int key, KeyEvent keyEvent)
      {
        // String.split drops trailing empty strings, so "ab\ncd" counts 2 lines but "ab\n" counts
        // 1 and "" counts 1. A newline typed at the end therefore does not raise the count until
        // text follows it.
        int length = getTextInput(MyTemplatePreviewActivity.this).getText().toString().split("\n").length;
        // Enter closes the editor only once the text already fills every line of the part
        if (getSelectedTextPart(MyTemplatePreviewActivity.this).getEditText().getLineInfo().getLineCount() != length)
        {
          return false;
        }
        // Enter only acts on key-down, so the matching key-up does not run the close a second
        // time.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_ENTER)
        {
          // The editor is closed before the mode switches back to text appearance; the save button
          // keeps the same order.
          MyTemplatePreviewActivity.this.closeTextEditor();
          setViewMode(MyTemplatePreviewActivity.this, EditMode.TEXT_APPEARANCE_MODE);
          return true;
        }
        return false;
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        MyTemplatePreviewActivity.this.closeTextEditor();
        setViewMode(MyTemplatePreviewActivity.this, EditMode.TEXT_APPEARANCE_MODE);
      }
    });

    topCancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MyTemplatePreviewActivity.this.finishScreen();
      }
    });

    topNextImageButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // When nothing has changed there is nothing to save, so no save warning is shown. A user
        // template gets a notice, and other types get no response.
        if (!MyTemplatePreviewActivity.this.textPartHasChanged(true)
            && !getEditState(MyTemplatePreviewActivity.this).isImageEdited()
            && !getEditState(MyTemplatePreviewActivity.this).isTextEdited())
        {
          if (getSelectedTemplate(MyTemplatePreviewActivity.this).getTemplateType()
              == PrintTemplate.TemplateType.USER_TEMPLATE.getValue())
          {
            getAlertDialog(MyTemplatePreviewActivity.this).setupUserTemplateNotice();
            getAlertDialog(MyTemplatePreviewActivity.this).show();
          }
          return;
        }
        getAlertDialog(MyTemplatePreviewActivity.this).setupSaveWarning();
        getAlertDialog(MyTemplatePreviewActivity.this).show();
      }
    });

    defaultTemplateButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The button does nothing unless the template, image or text has been edited. It also does
        // nothing while processing is under way.
        if (isTemplateEdited(MyTemplatePreviewActivity.this)
            || getEditState(MyTemplatePreviewActivity.this).isImageEdited()
            || getEditState(MyTemplatePreviewActivity.this).isTextEdited())
        {
          boolean isDefaultTemplate;
          if (getSelectedTemplate(MyTemplatePreviewActivity.this).getTemplateType()
              == PrintTemplate.TemplateType.DEFAULT_TEMPLATE.getValue())
          {
            isDefaultTemplate = true;
          }
          else
          {
            isDefaultTemplate = false;
          }
          // Only a default template can be reapplied here. Any other type gets a notice instead.
          if (!isDefaultTemplate)
          {
            getAlertDialog(MyTemplatePreviewActivity.this).setupDefaultTemplateNotice();
            getAlertDialog(MyTemplatePreviewActivity.this).show();
            return;
          }
          if (!isProcessing(MyTemplatePreviewActivity.this))
          {
            MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
            // isDefaultTemplate is always true at this point, because the non-default case
            // returned above.
            applyTemplate(activity, isDefaultTemplate, getSelectedTemplate(activity));
            return;
          }
        }
      }
    });

    resetEditButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Touch is locked only after the processing check passes, and both branches below leave it
        // locked.
        if (isProcessing(MyTemplatePreviewActivity.this))
        {
          return;
        }
        setTouchLocked(MyTemplatePreviewActivity.this, true);
        // With no template or image edits and no active filter, the reset runs at once without
        // confirmation. Otherwise the current edit flag is stored and a confirmation dialog
        // decides.
        if (!isTemplateEdited(MyTemplatePreviewActivity.this)
            && !getEditState(MyTemplatePreviewActivity.this).isImageEdited()
            && (!getEditState(MyTemplatePreviewActivity.this).hasFilter()
            || getEditState(MyTemplatePreviewActivity.this).getFilter() == null))
        {
          // The fresh EditState must be set before it is pushed to the panel, applied and drawn,
          // since each step reads it back through getEditState.
          setEditState(MyTemplatePreviewActivity.this, new EditState());
          getImageEditPanel(MyTemplatePreviewActivity.this).setCurrentValue(getEditState(MyTemplatePreviewActivity.this));
          MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
          applyEditSettings(activity, getEditState(activity).getSettings());
          MyTemplatePreviewActivity activity1 = MyTemplatePreviewActivity.this;
          applyEditFlag(activity1, getEditFlags(activity1)[0]);
          updatePreviewImage(MyTemplatePreviewActivity.this);
          updateLayout(MyTemplatePreviewActivity.this);
          // -1 clears the item selection before the default tab is clicked.
          setSelectedItem(MyTemplatePreviewActivity.this, -1);
          getDefaultTabView(MyTemplatePreviewActivity.this).performClick();
          return;
        }
        MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
        storeEditFlag(activity, getEditFlags(activity)[0]);
        getAlertDialog(MyTemplatePreviewActivity.this).setupResetWarning(false);
        getAlertDialog(MyTemplatePreviewActivity.this).show();
      }
    });

    prevButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
        // Stepping back from index 0 gives -1, which wraps to the last part. With 3 parts the
        // order is 0 → 2 → 1 → 0.
        setSelectedIndex(activity, getSelectedIndex(activity) - 1);
        if (getSelectedIndex(MyTemplatePreviewActivity.this) < 0)
        {
          MyTemplatePreviewActivity activity1 = MyTemplatePreviewActivity.this;
          setSelectedIndex(activity1, getTextParts(activity1).size() - 1);
        }
        MyTemplatePreviewActivity activity1 = MyTemplatePreviewActivity.this;
        selectTextItem(activity1,
            (TextFrameView) getTextParts(activity1).get(getSelectedIndex(MyTemplatePreviewActivity.this)));
      }
    });

    addButton2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
        // Stepping past the last part wraps to 0. With 3 parts, index 2 becomes 3, which equals
        // size(), so it resets to 0.
        setSelectedIndex(activity, getSelectedIndex(activity) + 1);
        if (getSelectedIndex(MyTemplatePreviewActivity.this) == getTextParts(MyTemplatePreviewActivity.this).size())
        {
          setSelectedIndex(MyTemplatePreviewActivity.this, 0);
        }
        MyTemplatePreviewActivity activity1 = MyTemplatePreviewActivity.this;
        selectTextItem(activity1,
            (TextFrameView) getTextParts(activity1).get(getSelectedIndex(MyTemplatePreviewActivity.this)));
      }
    });

    hintText2.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent)
      {
        // This runs for every touch event the hint receives, not only the first.
        openTextInput(MyTemplatePreviewActivity.this);
        return false;
      }
    });

    imageTabButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        EditMode current = getViewMode(MyTemplatePreviewActivity.this);
        EditMode target = EditMode.IMAGE_EDIT_MODE;
        // The screen is logged only on an actual change of mode. The panel and view updates below
        // run on every tap.
        if (current != target)
        {
          Analytics.sendScreen(getApplicationContext(), "MyTemplateImageEdit");
        }
        getImageTabButton(MyTemplatePreviewActivity.this).setSelected(true);
        getTextTabButton(MyTemplatePreviewActivity.this).setSelected(false);
        String value = getDisplayText(MyTemplatePreviewActivity.this);
        getTemplateTextView(MyTemplatePreviewActivity.this).setDispStrings(new String[]{value, null});
        getTemplateTextView(MyTemplatePreviewActivity.this).refresh();
        setViewMode(MyTemplatePreviewActivity.this, target);
        getImageEditPanel(MyTemplatePreviewActivity.this).setVisibility(View.VISIBLE);
        getEditTextLayout(MyTemplatePreviewActivity.this).setVisibility(View.INVISIBLE);
        getActionLayout(MyTemplatePreviewActivity.this).setVisibility(View.INVISIBLE);
        setPanelState(MyTemplatePreviewActivity.this, 0);
      }
    });

    textTabButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        EditMode current = getViewMode(MyTemplatePreviewActivity.this);
        EditMode target = EditMode.TEXT_APPEARANCE_MODE;
        // As with the image tab, only a real change of mode is logged.
        if (current != target)
        {
          Analytics.sendScreen(getApplicationContext(), "MyTemplateTextEdit");
        }
        getImageTabButton(MyTemplatePreviewActivity.this).setSelected(false);
        getTextTabButton(MyTemplatePreviewActivity.this).setSelected(true);
        setViewMode(MyTemplatePreviewActivity.this, target);
        getImageEditPanel(MyTemplatePreviewActivity.this).setVisibility(View.INVISIBLE);
        getEditTextLayout(MyTemplatePreviewActivity.this).setVisibility(View.VISIBLE);
        getActionLayout(MyTemplatePreviewActivity.this).setVisibility(View.VISIBLE);
        // Falls back to the first text part when none is selected, so this tab expects the
        // template to hold at least one text part.
        TextFrameView part = getSelectedTextPart(MyTemplatePreviewActivity.this) != null
            ? getSelectedTextPart(MyTemplatePreviewActivity.this)
            : (TextFrameView) getTextParts(MyTemplatePreviewActivity.this).get(0);
        selectTextItem(MyTemplatePreviewActivity.this, part);
        refreshCanvas(MyTemplatePreviewActivity.this);
        getImageEditPanel(MyTemplatePreviewActivity.this).refreshState();
      }
    });
  }
}
