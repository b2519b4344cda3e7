/*
 * Runs a single dialog window for printer Wi-Fi setup, print progress and editing and template
 * prompts, and shows one panel at a time. buildViews must run first: it inflates the layout,
 * caches every panel and button, and wires the fixed listeners. Each public show method then calls
 * hideAllLayouts and makes one panel visible, sometimes rebinding that panel's buttons. Every user
 * choice leaves as a Message with a numeric what code, and sometimes arg1/arg2, sent to the
 * Handler passed to buildViews. The selected SSID, the pending undo arguments and the save action
 * are kept in fields between a show call and the later button press that reads them.
 */
package com.elsadex.instaxshare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import analytics.Analytics;
import app.editor.InstaxUtil;
import app.editor.WifiControl2;
import ui.Drawables;
import ui.Layouts;
import app.ui.StringResources;
import ui.ViewIds;

/**
 * Dialog whose content is swapped between panels; all view fields stay null until buildViews runs,
 * so no show method may be called before it.
 */
public class InstaxControlDialog extends Dialog {
	/**
	 * Kept for string lookups, analytics and the error dialog; PasswordOkListener casts it to
	 * Activity.
	 */
	private Context context;
	
	private Button connectTimeoutButton;
	private Button searchCancelButton;
	private LinearLayout accessPointLayout;
	private LinearLayout accessPointListLayout;
	private LinearLayout connectConfirmLayout;
	private LinearLayout connectingLayout;
	private LinearLayout connectTimeoutLayout;
	private LinearLayout printResultLayout;
	private LinearLayout printStatusLayout;
	private LinearLayout filmCountLayout;
	private TextView filmCountText;
	private Button printCountYesButton;
	private Button printCountNoButton;
	private LinearLayout unknownCountLayout;
	private LinearLayout filmEmptyLayout;
	private Button filmEmptyOkButton;
	private Button filmEmptyCancelButton;
	private LinearLayout printPauseLayout;
	private Button printPauseOkButton;
	private Button printPauseCancelButton;
	private LinearLayout printRestartLayout;
	private Button printRestartOkButton;
	private Button printRestartCancelButton;
	private Button connectConfirmButton;
	private TextView connectTargetText;
	private TextView connectedTargetText;
	private TextView printResultText;
	private ListView accessPointListView;
	private ArrayAdapter accessPointAdapter;
	private LinearLayout printEndLayout;
	private LinearLayout searchLayout;
	private LinearLayout printCountLayout;
	private LinearLayout printerSearchTimeoutLayout;
	private LinearLayout textEditLayout;
	private LinearLayout imageEditUndoLayout;
	private LinearLayout templateReturnLayout;
	private RelativeLayout passwordLayout;
	private LinearLayout templateLimitLayout;
	private LinearLayout templateBrokenLayout;
	private LinearLayout userTemplateOverwriteLayout;
	private LinearLayout templateOverLimitLayout;
	private LinearLayout templateCountLayout;
	private LinearLayout fallbackLayout;
	private TextView connectTimeoutText;
	private TextView templateCountText;
	private TextView templateNumberText;
	private TextView printCountText;
	private TextView printStatusText;
	private EditText passwordEditText;
	private Button passwordOkButton;
	private Button passwordCancelButton;
	private Button passwordSettingButton;
	private Button connectCancelButton;
	private Button connectingCancelButton;
	private Button accessPointSelectButton;
	private Button accessPointRetrySearchButton;
	private Button overLimitBackButton;
	private Button overLimitContinueButton;
	private Button overwriteOkButton;
	private Button newSaveButton;
	private Button previewSendYesButton;
	private Button previewSendNoButton;
	private Button connectConfirmCancelButton;
	private Button connectTimeoutConnectButton;
	private Button templateBrokenOkButton;
	private Button templateBrokenRetryButton;
	private Button recoverDataButton;
	private Button templateDeleteButton;
	private Button overwriteLimitOkButton;
	private Button textEditOkButton;
	private Button textEditCancelButton;
	private Button imageEditUndoOkButton;
	private Button imageEditUndoCancelButton;
	private Button textEditYesButton;
	private Button textEditNoButton;
	private Button templateReturnButton;
	private Button templateCloseButton;
	private Button printEndOkButton;
	private Button printEndOkButton2;
	private Button printEndDoneButton;
	private Button printerSearchTimeoutCancelButton;
	private Button passwordClearButton;
	private Button templateListBackButton;
	private Button templateListContinueButton;
	
	/**
	 * Backing list of accessPointAdapter; an ArrayAdapter built on a List works on that same list,
	 * so changes here appear in the ListView after notifyDataSetChanged.
	 */
	private ArrayList accessPoints;
	/**
	 * SSID last chosen or confirmed; showConnectTimeout, showConnectAttempt and the timeout
	 * reconnect button read it, so it must be set by showConnectConfirm, connectToAccessPoint or a
	 * list click first.
	 */
	private String selectedAccessPoint;
	/**
	 * Receiver for every outgoing Message; set once in buildViews and never replaced.
	 */
	private Handler handler;
	/**
	 * Pair copied into arg1/arg2 when the undo OK button is pressed; Integer.MIN_VALUE marks a
	 * slot with no event number.
	 */
	private int pendingArg1;
	private int pendingArg2;
	/**
	 * Only assigned in showTemplateOverwrite; OverwriteLimitOkListener dereferences it, so that
	 * show call has to come before the button is pressed.
	 */
	private MyTemplatePreviewActivity.SaveAction saveAction;
	private String logTag = "InstaxControlDialog";
	
	public InstaxControlDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Inflates the layout, caches all views and attaches listeners; call once before show() or any
	 * show method.
	 */
	public void buildViews(Handler handler) {
		InstaxUtil.logDebug(logTag, "InstaxControlDialog クラス生成");
		this.handler = handler;
		// Window features must be requested before setContentView, otherwise Android throws, so
		// this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.instaxControlDialog);
		// Touching outside the dialog does not close it, so it can only be left through its
		// buttons or the back key.
		setCanceledOnTouchOutside(false);
		
		accessPointLayout = (LinearLayout)findViewById(ViewIds.accessPointLayout);
		searchCancelButton = (Button)findViewById(ViewIds.searchCancelButton);
		accessPointListLayout = (LinearLayout)findViewById(ViewIds.accessPointListLayout);
		// The list is created before the adapter so the adapter and this field share the same
		// instance.
		accessPoints = new ArrayList();
		accessPointAdapter = new ArrayAdapter(context.getApplicationContext(), Layouts.accessPointListItem, accessPoints);
		accessPointListView = (ListView)findViewById(ViewIds.accessPointListView);
		accessPointListView.setDivider(context.getResources().getDrawable(Drawables.listDivider));
		// Divider height is in pixels, 2 here, and is applied after the divider drawable because
		// setting a drawable resets the height to the drawable's own.
		accessPointListView.setDividerHeight(2);
		accessPointListView.setAdapter(accessPointAdapter);
		accessPointSelectButton = (Button)findViewById(ViewIds.accessPointSelectButton);
		connectConfirmLayout = (LinearLayout)findViewById(ViewIds.connectConfirmLayout);
		connectTargetText = (TextView)findViewById(ViewIds.connectTargetText);
		connectConfirmButton = (Button)findViewById(ViewIds.connectConfirmButton);
		connectConfirmCancelButton = (Button)findViewById(ViewIds.connectConfirmCancelButton);
		connectingLayout = (LinearLayout)findViewById(ViewIds.connectingLayout);
		connectedTargetText = (TextView)findViewById(ViewIds.connectedTargetText);
		connectCancelButton = (Button)findViewById(ViewIds.connectCancelButton);
		printResultLayout = (LinearLayout)findViewById(ViewIds.printResultLayout);
		printResultText = (TextView)findViewById(ViewIds.printResultText);
		printerSearchTimeoutLayout = (LinearLayout)findViewById(ViewIds.printerSearchTimeoutLayout);
		accessPointRetrySearchButton = (Button)findViewById(ViewIds.accessPointRetrySearchButton);
		printerSearchTimeoutCancelButton = (Button)findViewById(ViewIds.printerSearchTimeoutCancelButton);
		connectTimeoutLayout = (LinearLayout)findViewById(ViewIds.connectTimeoutLayout);
		connectTimeoutConnectButton = (Button)findViewById(ViewIds.connectTimeoutConnectButton);
		connectTimeoutButton = (Button)findViewById(ViewIds.connectTimeoutButton);
		connectTimeoutText = (TextView)findViewById(ViewIds.connectTimeoutText);
		
		printEndLayout = (LinearLayout)findViewById(ViewIds.printEndLayout);
		printEndOkButton = (Button)findViewById(ViewIds.printEndOkButton);
		
		searchLayout = (LinearLayout)findViewById(ViewIds.searchLayout);
		printEndOkButton2 = (Button)findViewById(ViewIds.printEndOkButton2);
		
		printEndDoneButton = (Button)findViewById(ViewIds.printEndDoneButton);
		imageEditUndoLayout = (LinearLayout)findViewById(ViewIds.imageEditUndoLayout);
		imageEditUndoOkButton = (Button)findViewById(ViewIds.imageEditUndoOkButton);
		imageEditUndoCancelButton = (Button)findViewById(ViewIds.imageEditUndoCancelButton);
		
		filmCountLayout = (LinearLayout)findViewById(ViewIds.filmCountLayout);
		filmCountText = (TextView)findViewById(ViewIds.filmCountText);
		printCountYesButton = (Button)findViewById(ViewIds.printCountYesButton);
		printCountNoButton = (Button)findViewById(ViewIds.printCountNoButton);
		
		filmEmptyLayout = (LinearLayout)findViewById(ViewIds.filmEmptyLayout);
		filmEmptyOkButton = (Button)findViewById(ViewIds.filmEmptyOkButton);
		filmEmptyCancelButton = (Button)findViewById(ViewIds.filmEmptyCancelButton);
		printPauseLayout = (LinearLayout)findViewById(ViewIds.printPauseLayout);
		printPauseOkButton = (Button)findViewById(ViewIds.printPauseOkButton);
		printPauseCancelButton = (Button)findViewById(ViewIds.printPauseCancelButton);
		printRestartLayout = (LinearLayout)findViewById(ViewIds.printRestartLayout);
		printRestartOkButton = (Button)findViewById(ViewIds.printRestartOkButton);
		printRestartCancelButton = (Button)findViewById(ViewIds.printRestartCancelButton);
		passwordLayout = (RelativeLayout)findViewById(ViewIds.passwordLayout);
		passwordEditText = (EditText)findViewById(ViewIds.passwordEditText);
		// Masks the typed digits; the text itself is still read unmasked in PasswordOkListener.
		passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		passwordOkButton = (Button)findViewById(ViewIds.passwordOkButton);
		passwordCancelButton = (Button)findViewById(ViewIds.passwordCancelButton);
		passwordSettingButton = (Button)findViewById(ViewIds.passwordSettingButton);
		textEditLayout = (LinearLayout)findViewById(ViewIds.textEditLayout);
		textEditOkButton = (Button)findViewById(ViewIds.textEditOkButton);
		textEditCancelButton = (Button)findViewById(ViewIds.textEditCancelButton);
		templateReturnLayout = (LinearLayout)findViewById(ViewIds.templateReturnLayout);
		templateReturnButton = (Button)findViewById(ViewIds.templateReturnButton);
		templateCloseButton = (Button)findViewById(ViewIds.templateCloseButton);
		printStatusLayout = (LinearLayout)findViewById(ViewIds.printStatusLayout);
		templateBrokenOkButton = (Button)findViewById(ViewIds.templateBrokenOkButton);
		recoverDataButton = (Button)findViewById(ViewIds.recoverDataButton);
		printStatusText = (TextView)findViewById(ViewIds.printStatusText);
		templateBrokenLayout = (LinearLayout)findViewById(ViewIds.templateBrokenLayout);
		templateBrokenRetryButton = (Button)findViewById(ViewIds.templateBrokenRetryButton);
		passwordClearButton = (Button)findViewById(ViewIds.passwordClearButton);
		templateLimitLayout = (LinearLayout)findViewById(ViewIds.templateLimitLayout);
		templateDeleteButton = (Button)findViewById(ViewIds.templateDeleteButton);
		connectingCancelButton = (Button)findViewById(ViewIds.connectingCancelButton);
		userTemplateOverwriteLayout = (LinearLayout)findViewById(ViewIds.userTemplateOverwriteLayout);
		overwriteLimitOkButton = (Button)findViewById(ViewIds.overwriteLimitOkButton);
		templateCountText = (TextView)findViewById(ViewIds.templateCountText);
		templateOverLimitLayout = (LinearLayout)findViewById(ViewIds.templateOverLimitLayout);
		overwriteOkButton = (Button)findViewById(ViewIds.overwriteOkButton);
		newSaveButton = (Button)findViewById(ViewIds.newSaveButton);
		templateCountLayout = (LinearLayout)findViewById(ViewIds.templateCountLayout);
		overLimitBackButton = (Button)findViewById(ViewIds.overLimitBackButton);
		overLimitContinueButton = (Button)findViewById(ViewIds.overLimitContinueButton);
		templateNumberText = (TextView)findViewById(ViewIds.templateNumberText);
		printCountLayout = (LinearLayout)findViewById(ViewIds.printCountLayout);
		templateListBackButton = (Button)findViewById(ViewIds.templateListBackButton);
		templateListContinueButton = (Button)findViewById(ViewIds.templateListContinueButton);
		printCountText = (TextView)findViewById(ViewIds.printCountText);
		unknownCountLayout = (LinearLayout)findViewById(ViewIds.unknownCountLayout);
		textEditNoButton = (Button)findViewById(ViewIds.textEditNoButton);
		textEditYesButton = (Button)findViewById(ViewIds.textEditYesButton);
		fallbackLayout = (LinearLayout)findViewById(ViewIds.fallbackLayout);
		previewSendYesButton = (Button)findViewById(ViewIds.previewSendYesButton);
		previewSendNoButton = (Button)findViewById(ViewIds.previewSendNoButton);
		
		// Listeners fixed for the life of the dialog; buttons on the film count, film empty,
		// pause, restart, password and template return panels get new listeners each time their
		// show method runs.
		accessPointListView.setOnItemClickListener(new AccessPointSelectListener());
		searchCancelButton.setOnClickListener(new AccessPointSearchCancelListener());
		accessPointRetrySearchButton.setOnClickListener(new AccessPointRetrySearchListener());
		connectTimeoutConnectButton.setOnClickListener(new ConnectTimeoutConnectListener());
		connectConfirmButton.setOnClickListener(new ConnectConfirmListener());
		connectCancelButton.setOnClickListener(new ConnectCancelListener());
		printEndOkButton.setOnClickListener(new PrintEndOkListener());
		// The done button shares the OK behaviour: it sends 504 and dismisses.
		printEndDoneButton.setOnClickListener(new PrintEndOkListener());
		imageEditUndoOkButton.setOnClickListener(new ImageEditUndoOkListener());
		imageEditUndoCancelButton.setOnClickListener(new CancelButtonListener());
		// This binding only lasts until the first showPasswordInput, which replaces it with
		// PasswordCancelListener.
		passwordCancelButton.setOnClickListener(new CancelButtonListener());
		templateBrokenOkButton.setOnClickListener(new TemplateBrokenOkListener());
		recoverDataButton.setOnClickListener(new RecoverDataListener());
		templateBrokenRetryButton.setOnClickListener(new TemplateBrokenRetryListener());
		templateDeleteButton.setOnClickListener(new UserTemplateDeleteListener());
		overwriteLimitOkButton.setOnClickListener(new OverwriteLimitOkListener());
		overwriteOkButton.setOnClickListener(new UserTemplateOverwriteListener());
		newSaveButton.setOnClickListener(new UserTemplateNewSaveListener());
		overLimitBackButton.setOnClickListener(new OverLimitBackListener());
		overLimitContinueButton.setOnClickListener(new OverLimitContinueListener());
		templateListBackButton.setOnClickListener(new TemplateListBackListener());
		templateListContinueButton.setOnClickListener(new TemplateListContinueListener());
		textEditNoButton.setOnClickListener(new TextEditBrokenNoListener());
		textEditYesButton.setOnClickListener(new TextEditBrokenYesListener());
		previewSendYesButton.setOnClickListener(new PreviewSendYesListener());
		previewSendNoButton.setOnClickListener(new PreviewSendNoListener());
		// Six buttons share CancelButtonListener, which uses the clicked view's id to pick its
		// analytics event and any extra message.
		accessPointSelectButton.setOnClickListener(new CancelButtonListener());
		printerSearchTimeoutCancelButton.setOnClickListener(new CancelButtonListener());
		connectTimeoutButton.setOnClickListener(new CancelButtonListener());
		connectConfirmCancelButton.setOnClickListener(new CancelButtonListener());
		passwordClearButton.setOnClickListener(new CancelButtonListener());
		connectingCancelButton.setOnClickListener(new CancelButtonListener());
		if (accessPoints == null) {
			accessPoints = new ArrayList();
		}
		// Back-key handling depends on which panel is visible at the time of the press.
		setOnKeyListener(new DialogKeyListener());
	}
	
	/**
	 * Sets every cached panel to GONE; each show method calls it first, which keeps at most one
	 * panel visible.
	 */
	private void hideAllLayouts() {
		accessPointLayout.setVisibility(View.GONE);
		accessPointListLayout.setVisibility(View.GONE);
		connectConfirmLayout.setVisibility(View.GONE);
		connectingLayout.setVisibility(View.GONE);
		printResultLayout.setVisibility(View.GONE);
		printerSearchTimeoutLayout.setVisibility(View.GONE);
		connectTimeoutLayout.setVisibility(View.GONE);
		printEndLayout.setVisibility(View.GONE);
		searchLayout.setVisibility(View.GONE);
		imageEditUndoLayout.setVisibility(View.GONE);
		filmCountLayout.setVisibility(View.GONE);
		filmEmptyLayout.setVisibility(View.GONE);
		printPauseLayout.setVisibility(View.GONE);
		printRestartLayout.setVisibility(View.GONE);
		passwordLayout.setVisibility(View.GONE);
		textEditLayout.setVisibility(View.GONE);
		templateReturnLayout.setVisibility(View.GONE);
		printStatusLayout.setVisibility(View.GONE);
		templateBrokenLayout.setVisibility(View.GONE);
		templateLimitLayout.setVisibility(View.GONE);
		userTemplateOverwriteLayout.setVisibility(View.GONE);
		templateOverLimitLayout.setVisibility(View.GONE);
		templateCountLayout.setVisibility(View.GONE);
		printCountLayout.setVisibility(View.GONE);
		unknownCountLayout.setVisibility(View.GONE);
		fallbackLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Shared by the connect-cancel path: it resets to the search panel before dismissing, so the
	 * next show() starts there, then sends 607 and empties the access point list.
	 */
	private void sendConnectCancel() {
		showAccessPointLayout();
		if (isShowing()) {
			dismiss();
		}
		
		Message message = Message.obtain();
		message.what = 607;
		handler.sendMessage(message);
		clearAccessPoints();
	}
	
	/**
	 * The view check short-circuits before the list is touched, so a call before buildViews does
	 * nothing; notifyDataSetChanged only runs when entries were actually removed.
	 */
	private void clearAccessPoints() {
		if (accessPointListView != null && accessPoints.size() > 0) {
			accessPoints.clear();
			accessPointAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Same sequence as sendConnectCancel but sends 603; it is used both by the search cancel
	 * button and by the back key on the search panel.
	 */
	private void sendApSearchCancel() {
		InstaxUtil.logDebug(logTag, "AP検出キャンセル");
		showAccessPointLayout();
		if (isShowing()) {
			dismiss();
		}
		
		Message message = Message.obtain();
		message.what = 603;
		handler.sendMessage(message);
		clearAccessPoints();
	}
	
	/**
	 * Picks the success or failure string, then shows only the status panel; this panel has no
	 * button listeners here.
	 */
	public void showPrintStatus(boolean success) {
		if (success) {
			printStatusText.setText(context.getString(StringResources.printStatusSuccessMessage));
		} else {
			printStatusText.setText(context.getString(StringResources.printStatusFailureMessage));
		}
		
		hideAllLayouts();
		printStatusLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Formats count into the message (for 3, the format string's placeholder becomes 3) and
	 * rebinds both buttons so the Yes button carries this call's isPrintAll.
	 */
	public void showFilmCount(int count, boolean isPrintAll) {
		hideAllLayouts();
		filmCountText.setText(String.format(context.getString(StringResources.filmCountMessage), new Object[] {Integer.valueOf(count)}));
		// A new listener each call means an earlier isPrintAll value cannot leak into a later
		// prompt.
		printCountYesButton.setOnClickListener(new PrintCountListener(isPrintAll));
		printCountNoButton.setOnClickListener(new DismissDialogListener());
		filmCountLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Captures the print mode at show time: true sends 511, false sends 512, then the dialog
	 * closes.
	 */
	private class PrintCountListener implements View.OnClickListener {
		boolean isPrintAll;
		
		public PrintCountListener(boolean isPrintAll) {
			this.isPrintAll = isPrintAll;
		}
		
		public void onClick(View view) {
			Message message = Message.obtain();
			if (isPrintAll) {
				message.what = 511;
			} else {
				message.what = 512;
			}
			
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	private class DismissDialogListener implements View.OnClickListener {
		public void onClick(View view) {
			dismiss();
		}
	}
	
	public void showUnknownCount() {
		hideAllLayouts();
		unknownCountLayout.setVisibility(View.VISIBLE);
	}
	
	public void showFallbackDialog() {
		hideAllLayouts();
		fallbackLayout.setVisibility(View.VISIBLE);
	}
	
	public void showTemplateBrokenLayout() {
		hideAllLayouts();
		templateBrokenLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Uses the same countMessage format as showTemplateOverwrite, writing into printCountText
	 * instead.
	 */
	public void showPrintCount(int count) {
		hideAllLayouts();
		printCountText.setText(String.format(context.getString(StringResources.countMessage), new Object[] {Integer.valueOf(count)}));
		printCountLayout.setVisibility(View.VISIBLE);
	}
	
	//フィルム切れの表示
	public void showFilmEmpty() {
		// Listeners are rebound each time; the OK path sends 513 and the cancel path 515.
		hideAllLayouts();
		filmEmptyOkButton.setOnClickListener(new FilmEmptyOkListener());
		filmEmptyCancelButton.setOnClickListener(new FilmEmptyCancelListener());
		filmEmptyLayout.setVisibility(View.VISIBLE);
	}
	
	//フィルム切れの表示OK
	private class FilmEmptyOkListener implements View.OnClickListener {
		public void onClick(View view) {
			// Logs the choice before sending 513, and only dismisses after the message is queued.
			Analytics.logEvent(context, "LimitedEditionFilmEmpty", "LimitedEditionFilmEmpty_OK");
			Message message = Message.obtain();
			message.what = 513;
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	//フィルム切れの表示キャンセル
	private class FilmEmptyCancelListener implements View.OnClickListener {
		public void onClick(View view) {
			Analytics.logEvent(context, "LimitedEditionFilmEmpty", "LimitedEditionFilmEmpty_Cancel");
			Message message = Message.obtain();
			message.what = 515;
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	//印刷中断の表示
	public void showPrintPause() {
		// OK sends 516, cancel sends 517, and the back key on this panel also sends 517.
		hideAllLayouts();
		printPauseOkButton.setOnClickListener(new PrintPauseOkListener());
		printPauseCancelButton.setOnClickListener(new PrintPauseCancelListener());
		printPauseLayout.setVisibility(View.VISIBLE);
	}
	
	//印刷中断の表示OK
	private class PrintPauseOkListener implements View.OnClickListener {
		public void onClick(View view) {
			Analytics.logEvent(context, "LimitedEditionPrintPause", "LimitedEditionPrintPause_OK");
			Message message = Message.obtain();
			message.what = 516;
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	//印刷中断の表示キャンセル
	private class PrintPauseCancelListener implements View.OnClickListener {
		public void onClick(View view) {
			Analytics.logEvent(context, "LimitedEditionPrintPause", "LimitedEditionPrintPause_Cancel");
			Message message = Message.obtain();
			message.what = 517;
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	//印刷リスタートの表示
	public void showPrintRestart() {
		// OK sends 101 and cancel 102; the back key on this panel also sends 102.
		hideAllLayouts();
		printRestartOkButton.setOnClickListener(new PrintRestartOkListener());
		printRestartCancelButton.setOnClickListener(new PrintRestartCancelListener());
		printRestartLayout.setVisibility(View.VISIBLE);
	}
	
	//印刷リスタートの表示OK
	private class PrintRestartOkListener implements View.OnClickListener {
		/**
		 * Uses the same code 101 as TextEditCancelListener, so the handler receives identical
		 * messages from both buttons.
		 */
		public void onClick(View view) {
			Analytics.logEvent(context, "LimitedEditionPrintRestart", "LimitedEditionPrintRestart_OK");
			Message message = Message.obtain();
			message.what = 101;
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	//印刷リスタートの表示キャンセル
	private class PrintRestartCancelListener implements View.OnClickListener {
		public void onClick(View view) {
			Analytics.logEvent(context, "LimitedEditionPrintRestart", "LimitedEditionPrintRestart_Cancel");
			Message message = Message.obtain();
			message.what = 102;
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	//印刷完了表示
	public void showPrintEnd() {
		// The OK and done buttons and the back key all lead to message 504.
		hideAllLayouts();
		printEndLayout.setVisibility(View.VISIBLE);
	}
	
	//印刷完了表示OKボタン処理
	private class PrintEndOkListener implements View.OnClickListener {
		public void onClick(View view) {
			Analytics.logEvent(context, "PrintEnd", "PrintEnd_OK");
			Message message = Message.obtain();
			message.what = 504;
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	//文字変更取り消し確認
	public void showTextEditPrompt() {
		// Rebinds OK (100) and cancel (101) for the text edit panel on every call.
		hideAllLayouts();
		textEditOkButton.setOnClickListener(new TextEditOkListener());
		textEditCancelButton.setOnClickListener(new TextEditCancelListener());
		textEditLayout.setVisibility(View.VISIBLE);
	}
	
	//文字変更取り消し確認OKボタン処理
	private class TextEditOkListener implements View.OnClickListener {
		public void onClick(View view) {
			Analytics.logEvent(context, "TextEditUndo", "TextEditUndo_OK");
			Message message = Message.obtain();
			message.what = 100;
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	//文字変更取り消し確認キャンセルボタン処理
	private class TextEditCancelListener implements View.OnClickListener {
		public void onClick(View view) {
			Analytics.logEvent(context, "TextEditUndo", "TextEditUndo_Cancel");
			Message message = Message.obtain();
			message.what = 101;
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	//編集内容破棄
	public void showImageEditUndo(int eventNo, boolean isBackEventNo) {
		// Stores which slot carries eventNo. showImageEditUndo(5, true) stores arg1=MIN_VALUE and
		// arg2=5; (5, false) stores 5 and MIN_VALUE; (MIN_VALUE, false) stores MIN_VALUE in both.
		hideAllLayouts();
		imageEditUndoLayout.setVisibility(View.VISIBLE);
		if (isBackEventNo) {
			this.pendingArg1 = Integer.MIN_VALUE;
			this.pendingArg2 = eventNo;
		} else {
			if (eventNo != Integer.MIN_VALUE) {
				this.pendingArg1 = eventNo;
				this.pendingArg2 = Integer.MIN_VALUE;
			} else {
				this.pendingArg1 = Integer.MIN_VALUE;
				this.pendingArg2 = Integer.MIN_VALUE;
			}
		}
	}
	
	//編集内容破棄OKボタン処理
	private class ImageEditUndoOkListener implements View.OnClickListener {
		/**
		 * Sends 506 with the pair stored by showImageEditUndo and does not dismiss, so the dialog
		 * stays up until something else closes it.
		 */
		public void onClick(View view) {
			Analytics.logEvent(context, "ImageEditUndo", "ImageEditUndo_OK");
			InstaxUtil.logDebug(logTag, "[編集内容破棄確認]OKボタン押下");
			Message message = Message.obtain();
			message.what = 506;
			message.arg1 = pendingArg1;
			message.arg2 = pendingArg2;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Shows templateReturnLayout: the return button sends 541 and dismisses, and the close button
	 * only dismisses.
	 */
	public void showTextEditUndo() {
		hideAllLayouts();
		templateReturnButton.setOnClickListener(new TemplateReturnListener());
		templateCloseButton.setOnClickListener(new CloseDialogListener());
		templateReturnLayout.setVisibility(View.VISIBLE);
	}
	
	private class TemplateReturnListener implements View.OnClickListener {
		public void onClick(View view) {
			Message message = Message.obtain();
			message.what = 541;
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	private class CloseDialogListener implements View.OnClickListener {
		public void onClick(View view) {
			dismiss();
		}
	}
	
	//パスワード入力
	public void showPasswordInput(boolean isChangePassword) {
		// Rebinds all three password buttons and clears any earlier entry so each prompt starts
		// empty.
		hideAllLayouts();
		passwordOkButton.setOnClickListener(new PasswordOkListener());
		passwordCancelButton.setOnClickListener(new PasswordCancelListener());
		passwordSettingButton.setOnClickListener(new PasswordSettingListener());
		passwordEditText.setText("");
		TextView passwordTextView = (TextView)findViewById(ViewIds.passwordMessageText);
		// With isChangePassword the label is the base message and the change message on two lines;
		// otherwise it is the base message alone.
		if (isChangePassword) {
			passwordTextView.setText(String.format("%s\n%s", new Object[] {context.getResources().getString(StringResources.passwordMessage), context.getResources().getString(StringResources.passwordChangeMessage)}));
		} else {
			passwordTextView.setText(String.format("%s", new Object[] {context.getResources().getString(StringResources.passwordMessage)}));
		}
		
		passwordLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Null check lets this be called before buildViews without effect.
	 */
	public void clearPasswordText() {
		if (passwordEditText != null) {
			passwordEditText.setText("");
		}
	}
	
	//パスワード入力OK
	private class PasswordOkListener implements View.OnClickListener {
		/**
		 * Sends 610 with the parsed number in arg1. A non-numeric entry leaves arg1 at -1; an
		 * entry that fails the four-character check shows an error and sends nothing.
		 */
		public void onClick(View view) {
			int password = -1;
			// 桁数エラーでダイアログを出した時は結果を送らない
			boolean sendResult = true;
			try {
				Analytics.logEvent(context, "PasswordInput", "PasswordInput_OK");
				if (!InstaxUtil.isFourChars(passwordEditText.getText().toString())) {
					// The cast requires an Activity; if it fails, the exception is caught before
					// sendResult is cleared, so finally still sends 610 with arg1 -1.
					new ErrorDialogManager((Activity)context, new Handler())
							.showMessage(ErrorDialogManager.ErrorType.PASSWORD_LENGTH_ERROR);
					sendResult = false;
					// Returning inside try still runs finally, which is why the send is guarded by
					// sendResult rather than placed after the try.
					return;
				}
				
				password = Integer.parseInt(passwordEditText.getText().toString());
			} catch (Exception e) {
				InstaxUtil.logMessage(logTag, "パスワードの変換ミス", e, true);
			} finally {
				// The dialog is not dismissed here, so the password panel stays up for the
				// handler's response.
				if (sendResult) {
					Message message = Message.obtain();
					message.what = 610;
					message.arg1 = password;
					handler.sendMessage(message);
				}
			}
		}
	}
	
	//パスワード入力キャンセル
	private class PasswordCancelListener implements View.OnClickListener {
		/**
		 * Sends 612 and closes; this is the cancel binding in force after showPasswordInput.
		 */
		public void onClick(View view) {
			Analytics.logEvent(context, "PasswordInput", "PasswordInput_Cancel");
			Message message = Message.obtain();
			message.what = 612;
			handler.sendMessage(message);
			dismiss();
		}
	}
	
	//パスワード設定
	private class PasswordSettingListener implements View.OnClickListener {
		/**
		 * Sends 611 and leaves the dialog open.
		 */
		public void onClick(View view) {
			Analytics.logEvent(context, "PasswordInput", "PasswordInput_Setting");
			Message message = Message.obtain();
			message.what = 611;
			handler.sendMessage(message);
		}
	}
	
	public void showTemplateLimitDialog() {
		hideAllLayouts();
		templateLimitLayout.setVisibility(View.VISIBLE);
	}
	
	public void showTemplateOverLimitDialog() {
		hideAllLayouts();
		templateOverLimitLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Stores action for OverwriteLimitOkListener and displays index through countMessage; for
	 * index 2 the format placeholder receives 2.
	 */
	public void showTemplateOverwrite(int index, MyTemplatePreviewActivity.SaveAction action) {
		hideAllLayouts();
		this.saveAction = action;
		templateCountText.setText(String.format(context.getString(StringResources.countMessage), new Object[] {Integer.valueOf(index)}));
		userTemplateOverwriteLayout.setVisibility(View.VISIBLE);
	}
	
	//ユーザーテンプレート保存可能数オーバー
	public void showTemplateCount(int currentTotalCount) {
		// Writes the current total into templateNumberText through templateNumberMessage.
		hideAllLayouts();
		templateNumberText.setText(String.format(context.getString(StringResources.templateNumberMessage), new Object[] {Integer.valueOf(currentTotalCount)}));
		templateCountLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sends 1509 without dismissing; this and the listeners after it, through
	 * TemplateBrokenOkListener, all leave closing to the handler's side.
	 */
	private class TextEditBrokenYesListener implements View.OnClickListener {
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[文字編集情報破棄確認：YES]ボタン押下");
			Message message = Message.obtain();
			message.what = 1509;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Sends 1507, the same code as TemplateListBackListener and OverLimitBackListener.
	 */
	private class TextEditBrokenNoListener implements View.OnClickListener {
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[文字編集情報破棄確認：NO]ボタン押下");
			Message message = Message.obtain();
			message.what = 1507;
			handler.sendMessage(message);
		}
	}
	
	//プレビュー画像送り時の破棄
	private class PreviewSendYesListener implements View.OnClickListener {
		/**
		 * Yes sends 549 and No sends 548; neither closes the dialog.
		 */
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[プレビュー画像送り時の破棄：YES]ボタン押下");
			Message message = Message.obtain();
			message.what = 549;
			handler.sendMessage(message);
		}
	}
	
	//プレビュー画像送り時の破棄
	private class PreviewSendNoListener implements View.OnClickListener {
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[プレビュー画像送り時の破棄：NO]ボタン押下");
			Message message = Message.obtain();
			message.what = 548;
			handler.sendMessage(message);
		}
	}
	
	private class TemplateListBackListener implements View.OnClickListener {
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[テンプレート一覧表示テンプレート：戻る]ボタン押下");
			Message message = Message.obtain();
			message.what = 1507;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Continue sends 1508, the back button on the same list sends 1507.
	 */
	private class TemplateListContinueListener implements View.OnClickListener {
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[テンプレート一覧表示テンプレート：継続]ボタン押下");
			Message message = Message.obtain();
			message.what = 1508;
			handler.sendMessage(message);
		}
	}
	
	//保存可能テンプレート数オーバーで戻る
	private class OverLimitBackListener implements View.OnClickListener {
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[保存可能テンプレート数オーバー戻る]ボタン押下");
			Message message = Message.obtain();
			message.what = 1507;
			handler.sendMessage(message);
		}
	}
	
	//保存可能テンプレート数オーバーで編集継続
	private class OverLimitContinueListener implements View.OnClickListener {
		/**
		 * Sends 1506; the back button beside it sends 1507.
		 */
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[保存可能テンプレート数オーバー編集継続]ボタン押下");
			Message message = Message.obtain();
			message.what = 1506;
			handler.sendMessage(message);
		}
	}
	
	//ユーザーテンプレート新規保存
	private class UserTemplateNewSaveListener implements View.OnClickListener {
		/**
		 * New save sends 1504, overwrite sends 1503.
		 */
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[ユーザーテンプレート新規保存]ボタン押下");
			Message message = Message.obtain();
			message.what = 1504;
			handler.sendMessage(message);
		}
	}
	
	//ユーザーテンプレート上書き保存
	private class UserTemplateOverwriteListener implements View.OnClickListener {
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[ユーザーテンプレート上書き保存]ボタン押下");
			Message message = Message.obtain();
			message.what = 1503;
			handler.sendMessage(message);
		}
	}
	
	//ユーザーテンプレート保存可能数オーバー確認
	private class OverwriteLimitOkListener implements View.OnClickListener {
		/**
		 * Sends 1505 with the stored save action's code in arg1.
		 */
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[ユーザーテンプレート保存可能数オーバー]OKボタン押下");
			Message message = Message.obtain();
			message.what = 1505;
			message.arg1 = saveAction.getCode();
			handler.sendMessage(message);
		}
	}
	
	//ユーザーテンプレート削除確認
	private class UserTemplateDeleteListener implements View.OnClickListener {
		/**
		 * Sends 1502 with no arguments.
		 */
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[ユーザーテンプレート削除確認]OKボタン押下");
			Message message = Message.obtain();
			message.what = 1502;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Sends 1511; shares the template broken panel with the OK (1500) and retry (1501) buttons.
	 */
	private class RecoverDataListener implements View.OnClickListener {
		public void onClick(View view) {
			Message message = Message.obtain();
			message.what = 1511;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Retry sends 1501, while OK below sends 1500, although both log the same text.
	 */
	private class TemplateBrokenRetryListener implements View.OnClickListener {
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[マイテンプレート破棄確認]OKボタン押下");
			Message message = Message.obtain();
			message.what = 1501;
			handler.sendMessage(message);
		}
	}
	
	private class TemplateBrokenOkListener implements View.OnClickListener {
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "[マイテンプレート破棄確認]OKボタン押下");
			Message message = Message.obtain();
			message.what = 1500;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Sets both the label and selectedAccessPoint; ConnectConfirmListener later reads the label,
	 * so the two stay equal.
	 */
	public void showConnectConfirm(String ssid) {
		hideAllLayouts();
		connectConfirmLayout.setVisibility(View.VISIBLE);
		connectTargetText.setText(ssid);
		selectedAccessPoint = ssid;
	}
	
	/**
	 * Formats selectedAccessPoint into the timeout text; if no SSID was ever selected the format
	 * receives null.
	 */
	public void showConnectTimeout() {
		hideAllLayouts();
		connectTimeoutLayout.setVisibility(View.VISIBLE);
		connectTimeoutText.setText(String.format(context.getString(StringResources.connectTimeoutMessage), new Object[] {selectedAccessPoint}));
	}
	
	/**
	 * Shows printResultLayout with the same stored SSID as the timeout message.
	 */
	public void showConnectAttempt() {
		hideAllLayouts();
		printResultLayout.setVisibility(View.VISIBLE);
		printResultText.setText(String.format(context.getString(StringResources.printResultMessage), new Object[] {selectedAccessPoint}));
	}
	
	public void showPrinterSearchTimeout() {
		hideAllLayouts();
		printerSearchTimeoutLayout.setVisibility(View.VISIBLE);
	}
	
	public void showAccessPointLayout() {
		hideAllLayouts();
		accessPointLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The first batch is copied in full into an empty list; later batches only add SSIDs not
	 * already present. With [A, B] shown, a new scan of [B, C] gives [A, B, C].
	 */
	public void showAccessPointList(ArrayList ssids) {
		hideAllLayouts();
		accessPointListLayout.setVisibility(View.VISIBLE);
		
		// The empty check picks first fill or merge; the first fill does not check for repeats
		// within ssids itself.
		if (accessPoints.size() == 0) {
			InstaxUtil.logDebug("Dialog", "検出したアクセスポイントの追加（初回）");
			for (int j = 0; j < ssids.size(); j++) {
				InstaxUtil.logDebug("MainActivity", (String)ssids.get(j));
				accessPoints.add((String)ssids.get(j));
			}
			
		} else {
			for (int i = 0; i < ssids.size(); i++) {
				String ssid = (String)ssids.get(i);
				if (!accessPoints.contains(ssid)) {
					accessPoints.add(ssid);
					InstaxUtil.logDebug("Dialog", "検出したアクセスポイントの追加（追加） : " + ssid);
				}
			}
		}
		
		// A single refresh after all additions updates the visible list once.
		accessPointAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Records the SSID, starts the background connect, switches to the connecting panel and
	 * empties the list, so a later scan refills it from scratch.
	 */
	public void connectToAccessPoint(String ssid) {
		InstaxUtil.logDebug(logTag, "接続アクセスポイント : " + ssid);
		selectedAccessPoint = ssid;
		WifiControl2.getInstance().connectInBackground(ssid);
		hideAllLayouts();
		connectingLayout.setVisibility(View.VISIBLE);
		connectedTargetText.setText(String.format(context.getString(StringResources.connectingMessage), new Object[] {ssid}));
		clearAccessPoints();
	}
	
	//アクセスポイント選択
	private class AccessPointSelectListener implements AdapterView.OnItemClickListener {
		/**
		 * The clicked row's text is the SSID; connecting goes through connectToAccessPoint, which
		 * stores it again.
		 */
		public void onItemClick(AdapterView adapterView, View view, int position, long id) {
			Analytics.logEvent(context, "PrinterSelect", "PrinterSelect_APList");
			ListView listView = (ListView)adapterView;
			selectedAccessPoint = ((String)listView.getItemAtPosition(position));
			InstaxUtil.logDebug(logTag, "アクセスポイント選択[一覧] : " + selectedAccessPoint);
			connectToAccessPoint(selectedAccessPoint);
		}
	}
	
	//アクセスポイント検出キャンセル
	private class AccessPointSearchCancelListener implements View.OnClickListener {
		/**
		 * Logs the cancel and runs sendApSearchCancel, which dismisses and sends 603.
		 */
		public void onClick(View view) {
			Analytics.logEvent(context, "PrinterSearch", "PrinterSearch_Cancel");
			sendApSearchCancel();
		}
	}
		
	private class AccessPointRetrySearchListener implements View.OnClickListener {
		/**
		 * Sends 600 and empties the list so the new scan's results fill it afresh; the dialog
		 * stays open.
		 */
		public void onClick(View view) {
			InstaxUtil.logDebug(logTag, "AP再検出実行");
			Analytics.logEvent(context, "PrinterSearchTimeout", "PrinterSearchTimeout_Search");
			Message message = Message.obtain();
			message.what = 600;
			handler.sendMessage(message);
			clearAccessPoints();
		}
	}
	
	//キャンセルボタン
	private class CancelButtonListener implements View.OnClickListener {
		/**
		 * Always ends by sending 500 with arg1=1 and emptying the list. For the select and confirm
		 * cancel buttons, 605 goes out first, so the handler gets 605 then 500. It never
		 * dismisses.
		 */
		public void onClick(View view) {
			String screenName = null;
			String event = null;
			
			// Ids with no branch here, the password clear and connecting cancel buttons, leave
			// both names null, so no analytics event is logged.
			if (view.getId() == ViewIds.printerSearchTimeoutCancelButton) {
				screenName = "PrinterSearchTimeout";
				event = "PrinterSearchTimeout_Cancel";
			} else if (view.getId() == ViewIds.accessPointSelectButton) {
				screenName = "PrinterSelect";
				event = "PrinterSelect_Cancel";
				
				Message message = Message.obtain();
				message.what = 605;
				handler.sendMessage(message);
			} else if (view.getId() == ViewIds.connectConfirmCancelButton) {
				screenName = "PrinterConnectConfirm";
				event = "PrinterConnectConfirm_Cancel";
				
				Message message = Message.obtain();
				message.what = 605;
				handler.sendMessage(message);
			} else if (view.getId() == ViewIds.imageEditUndoCancelButton) {
				screenName = "ImageEditUndo";
				event = "ImageEditUndo_Cancel";
			} else if (view.getId() == ViewIds.connectTimeoutButton) {
				screenName = "PrinterConnectTimeout";
				event = "PrinterConnectTimeout_Cancel";
			}
			
			if (screenName != null && event != null) {
				Analytics.logEvent(context, screenName, event);
			}
			
			InstaxUtil.logDebug(logTag, "キャンセルボタン押下");
			Message message = Message.obtain();
			message.what = 500;
			message.arg1 = 1;
			handler.sendMessage(message);
			clearAccessPoints();
		}
	}
	
	private class ConnectConfirmListener implements View.OnClickListener {
		/**
		 * Reads the SSID from the confirm label that showConnectConfirm filled, starts the
		 * connect, then shows the connecting panel.
		 */
		public void onClick(View view) {
			String netSSID = connectTargetText.getText().toString();
			InstaxUtil.logDebug(logTag, "接続先アクセスポイント : " + netSSID);
			Analytics.logEvent(context, "PrinterConnectConfirm", "PrinterConnectConfirm_Connect");
			WifiControl2.getInstance().connectInBackground(netSSID);
			connectedTargetText.setText(String.format(context.getString(StringResources.connectingMessage), new Object[] {netSSID}));
			hideAllLayouts();
			connectingLayout.setVisibility(View.VISIBLE);
			clearAccessPoints();
		}
	}
	
	//接続キャンセル
	private class ConnectCancelListener implements View.OnClickListener {
		/**
		 * Logs the cancel and runs sendConnectCancel, which sends 607 and dismisses.
		 */
		public void onClick(View view) {
			Analytics.logEvent(context, "PrinterConnect", "PrinterConnect_Cancel");
			sendConnectCancel();
		}
	}
	
	private class ConnectTimeoutConnectListener implements View.OnClickListener {
		/**
		 * Retries the connect with the stored SSID; the list is not cleared here, unlike the other
		 * connect paths.
		 */
		public void onClick(View view) {
			Analytics.logEvent(context, "PrinterConnectTimeout", "PrinterConnectTimeout_Connect");
			WifiControl2.getInstance().connectInBackground(selectedAccessPoint);
			hideAllLayouts();
			connectingLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private class DialogKeyListener implements DialogInterface.OnKeyListener {
		/**
		 * Runs the back logic once per press: key-down returns early, so only the key-up is
		 * handled.
		 */
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
			if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				return false;
			}
			
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				InstaxUtil.logDebug(logTag, "戻るボタン（ハードキー）押下");
				// Default outgoing message is 500 with arg1=1; some panels below change what but
				// arg1 stays 1. With the film empty panel visible, back sends what=515, arg1=1.
				Message message = Message.obtain();
				message.what = 500;
				message.arg1 = 1;
				String screenName = null;
				String event = null;
				// Panels are tested in this order and the first visible one wins; hideAllLayouts
				// normally leaves only one visible.
				if (accessPointLayout.getVisibility() == View.VISIBLE) {
					InstaxUtil.logDebug(logTag, "AP検出をキャンセル");
					// On the search panel this sends 603 and dismisses, and the 500 message below
					// is still sent afterwards.
					sendApSearchCancel();
					screenName = "PrinterSearch";
					event = "PrinterSearch_Cancel";
				} else if (printerSearchTimeoutLayout.getVisibility() == View.VISIBLE) {
					InstaxUtil.logDebug(logTag, "タイムアウトダイアログを非表示");
					screenName = "PrinterSearchTimeout";
					event = "PrinterSearchTimeout_Cancel";
				} else if (accessPointListLayout.getVisibility() == View.VISIBLE) {
					screenName = "PrinterSelect";
					event = "PrinterSelect_Cancel";
					// As with the cancel buttons, the list and confirm panels send 605 before the
					// general 500.
					Message msg = Message.obtain();
					msg.what = 605;
					handler.sendMessage(msg);
				} else if (connectConfirmLayout.getVisibility() == View.VISIBLE) {
					screenName = "PrinterConnectConfirm";
					event = "PrinterConnectConfirm_Cancel";
					Message msg = Message.obtain();
					msg.what = 605;
					handler.sendMessage(msg);
				} else if (connectingLayout.getVisibility() == View.VISIBLE) {
					InstaxUtil.logDebug(logTag, "プリンターとの接続をキャンセル");
					// Stops the in-progress connect before reporting 500.
					WifiControl2.getInstance().cancelConnect();
					screenName = "PrinterConnect";
					event = "PrinterConnect_Cancel";
				} else if (imageEditUndoLayout.getVisibility() == View.VISIBLE) {
					InstaxUtil.logDebug(logTag, "編集情報破棄キャンセル");
					screenName = "ImageEditUndo";
					event = "ImageEditUndo_Cancel";
				} else if (printEndLayout.getVisibility() == View.VISIBLE) {
					message.what = 504;
					screenName = "PrintEnd";
					event = "PrintEnd_OK";
				} else if (connectTimeoutLayout.getVisibility() == View.VISIBLE) {
					screenName = "PrinterConnectTimeout";
					event = "PrinterConnectTimeout_Cancel";
				} else if (printRestartLayout.getVisibility() == View.VISIBLE) {
					message.what = 102;
					screenName = "LimitedEditionPrintRestart";
					event = "LimitedEditionPrintRestart_Cancel";
				} else if (passwordLayout.getVisibility() == View.VISIBLE) {
					screenName = "PasswordInput";
					event = "PasswordInput_Back";
				} else if (textEditLayout.getVisibility() == View.VISIBLE) {
					screenName = "TextEditUndo";
					event = "TextEditUndo_Cancel";
				} else if (filmEmptyLayout.getVisibility() == View.VISIBLE) {
					message.what = 515;
					screenName = "LimitedEditionFilmEmpty";
					event = "LimitedEditionFilmEmpty_Cancel";
				} else if (printPauseLayout.getVisibility() == View.VISIBLE) {
					message.what = 517;
					screenName = "LimitedEditionPrintPause";
					event = "LimitedEditionPrintPause_Cancel";
				} else if (printStatusLayout.getVisibility() != View.VISIBLE
						&& templateBrokenLayout.getVisibility() != View.VISIBLE
						&& templateLimitLayout.getVisibility() != View.VISIBLE
						&& userTemplateOverwriteLayout.getVisibility() != View.VISIBLE
						&& templateOverLimitLayout.getVisibility() != View.VISIBLE
						&& templateCountLayout.getVisibility() != View.VISIBLE
						&& printCountLayout.getVisibility() != View.VISIBLE) {
					unknownCountLayout.getVisibility();
				}
				if (screenName != null && event != null) {
					Analytics.logEvent(context, screenName, event);
				}
				
				InstaxUtil.logDebug(logTag, "ダイアログを閉じる。");
				// Sent for every back key-up, whatever panel was visible, followed by emptying the
				// access point list.
				handler.sendMessage(message);
				clearAccessPoints();
			}
			
			// Returning false leaves the key to the dialog's default handling as well.
			return false;
		}
	}
}
