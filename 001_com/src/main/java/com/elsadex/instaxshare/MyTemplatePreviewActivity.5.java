package com.elsadex.instaxshare;
import Component.EditTextCustom;
import Component.EditTextPanelLayout;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import Component.MaskImageView;

import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.NameCardTemplateUtil;
import app.editor.WifiControl;
import app.editor.WifiControl2;
import app.model.GeometryOverlayView;
import app.model.SingleButtonDialog;
import app.model.TextFrameView;
import app.printer.PrinterInfoDialog;
import ui.AnimRes;
import app.ui.BaseActivity;
import ui.DrawableRes;
import ui.IdRes;
import app.ui.InstaxControl;
import app.ui.LogViewDialog;
import app.ui.ProgressDialog2;
import ui.StringRes;
import firmware.PrinterStatus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyTemplatePreviewActivity extends BaseActivity implements Handler.Callback {

	private String logTag = MyTemplatePreviewActivity.class.getSimpleName();

	private enum EditMode {
		PREVIEW_MODE, IMAGE_EDIT_MODE, TEXT_APPEARANCE_MODE, TEXT_CHANGE_MODE
	}

	private int[] backgroundHex;
	private int[] backgroundRgb;
	private ScalableView userPhotoContainer;
	private ImageView overlayImage;
	private ImageView loadingImage;
	private ImageView previewImage;
	private ImageView iconView;
	private List<TextFrameView> templateList;
	private List<GeometryOverlayView> elements;
	private InstaxControlDialog alertDialog;
	private EditState imageEditor;
	private InstaxControlDialog filterPanel;
	private InstaxControlDialog deleteDialog;
	private ImageButton backButton;
	private ImageButton adjustButton;
	private ImageButton cancelButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton addButton;
	private ImageButton editButton;
	private ImageButton confirmButton;
	private ImageButton imageModeButton;
	private ImageButton textModeButton;
	private Handler handler;

	private String currentDisplayText;
	private PrinterStatus filmExchangeState;
	private Bitmap previewBitmap;
	private boolean isConnectedAtStart;
	private boolean dirty;
	private TextFrameView currentTemplate2;
	private List editedItems;
	private PrintTemplate currentTemplate;

	private String defaultDisplayText;
	private boolean isAdShowing2;
	private RelativeLayout middleLayout;
	private ImageButton shareButton;
	private EditTextPanelLayout editPanel;
	private boolean isAdShowing;
	private boolean canExit;
	private boolean isPreviewReady;
	private LinearLayout editHintLayout;
	private TextView hintText2;
	private RelativeLayout topLayout;
	private HorizontalScrollView toolScroll;
	private EditTextCustom editText;
	private LinearLayout toolbarLayout;
	private FrameLayout previewLayout;
	private FontFitWithWidthTextView titleText;
	private LayoutEditPanel editPanel2;
	private RelativeLayout controlLayout;
	private boolean finished;
	private Button connectButton;
	private FontFitWithWidthTextView connectedText;
	private ImageView iconView2;
	private EditMode mode;
	private RelativeLayout adjustLayout;
	private FontFitWithWidthTextView titleText2;
	private ImageButton cancelButton3;
	private RelativeLayout bottomLayout;
	private int currentEditIndex;
	private boolean isPrinting;
	private LinearLayout actionBar;
	private Map templateMap;
	private LinearLayout textEditLayout;
	private LinearLayout pagerLayout;

	private int imageIndex;
	private Map templateMap2;

	private float borderWidth;

	private boolean controlsEnabled;
	private Button saveButton;
	private boolean isRestoring;
	private String currentFileName;
	private RelativeLayout adjustPanel;
	private ImageView headerIcon;
	private int paddingPx;
	private int currentIndex;
	private PrinterInfoDialog editCallback;
	private boolean imageChanged;
	private PrintTemplate[] sortedTemplates;
	private PrintTemplate[] defaultTemplates;
	private ProgressDialog2 progressDialog;
	int lastRequestCode;
	private LogViewDialog asyncTaskHolder;
	private boolean fromTemplate;
	private MaskImageView maskView;
	private SingleButtonDialog messageDialog;

	private void hideStatusView(boolean cancellable) {
		findViewById(IdRes.statusView).setVisibility(View.INVISIBLE);
	}

	private void hideProgressSpinner() {
		connectButton.clearAnimation();
		connectButton.setVisibility(View.INVISIBLE);
		TextView statusText = (TextView)findViewById(IdRes.statusText);
		statusText.setText(getString(StringRes.readyText));
	}

	private void showProgressSpinner() {
		Animation rotateAnim = AnimationUtils.loadAnimation(this, AnimRes.animation_loading);
		connectButton.startAnimation(rotateAnim);
		connectButton.setVisibility(View.VISIBLE);
		TextView statusText = (TextView)findViewById(IdRes.statusText);
		statusText.setText(getString(StringRes.loadingText));
	}

	private void createResumeData() {
		InstaxUtil.logDebug(this.logTag, "createResumeData");
		this.resumeLayout(false);
	}

	/**
	 * The cancel button is visible only in PREVIEW_MODE with a non-null current text and at least
	 * one of fromTemplate, applied or text-modified.
	 */
	private void updateDetailVisibility() {
		if (this.mode != EditMode.PREVIEW_MODE) {
			this.cancelButton.setVisibility(View.INVISIBLE);
			return;
		}
		if (this.imageEditor.getCurrentText() == null) {
			this.cancelButton.setVisibility(View.INVISIBLE);
			return;
		}
		if (this.fromTemplate || this.imageEditor.isApplied() || this.imageEditor.isTextModified()) {
			this.cancelButton.setVisibility(View.VISIBLE);
			return;
		}
		this.cancelButton.setVisibility(View.INVISIBLE);
		return;
	}

	private boolean isConnected;
	/**
	 * Deselects and hides the frame of every text block, then selects only the given one. The
	 * block must be non-null.
	 */
	private void selectFrame(TextFrameView block) {
		Iterator<TextFrameView> it = templateList.iterator();
		int index = 0;
		for(;it.hasNext();index++) {
			TextFrameView target = it.next();
			if (block.equals(target)) {
				// Keeps the index of the last element equal to block. If block is not in
				// templateList, currentEditIndex keeps its previous value.
				this.currentEditIndex = index;
			}
			target.setEnableFrame(false);
			target.setIsSelected(false);
		}
		// Prev and next stay enabled only when there is more than one text block to move between.
		if (this.templateList.size() <= 1) {
			this.prevButton.setEnabled(false);
			this.nextButton.setEnabled(false);
		}
		else {
			this.prevButton.setEnabled(true);
			this.nextButton.setEnabled(true);
		}
		TextFrameView templateView = block;
		this.currentTemplate2 = templateView;
		templateView.setEnableFrame(true);
		this.currentTemplate2.setIsSelected(true);
		this.hintText2.setTextColor(Color.BLACK);
		// Shows only the first line of the block's text. An empty text still gives one element, so
		// index 0 is always present.
		this.hintText2.setText(this.currentTemplate2.getEditText().getTextStyle().getText().split("\n")[0]);
		// The hint number is 1-based: currentEditIndex 0 shows "テキスト1".
		this.hintText2.setHint((new StringBuilder("テキスト")).append(this.currentEditIndex + 1).toString());
		this.hintText2.invalidate();
		this.editedItems = this.findLinkedItems(this.currentTemplate2);
		this.editPanel.bindEditItem(this.currentTemplate2, this.editedItems);
		this.imageModeButton.setSelected(false);
		this.textModeButton.setSelected(true);
		this.titleText2.setDispStrings(new String[] { this.currentDisplayText, null });
		this.titleText2.fitTextToWidth();
	}

	/**
	 * Blocks and overlays with no edited data are skipped. For each block, its text is set before
	 * geometry, offset and size are applied. The selection and fromTemplate are cleared at the
	 * end, even if nothing was edited.
	 */
	private void applyEditedTemplates() {
		PrintTemplate.Settings editedTemplate;
		PrintTemplate.Decoration editedGeometry;
		TextFrameView blockItem2;

		Iterator<TextFrameView> it2_ = this.templateList.iterator();
		while (it2_.hasNext()) {
			blockItem2 = it2_.next();
			editedTemplate = blockItem2.getEditedTmp();
			if (editedTemplate == null) {
				continue;
			}
			// テキスト生成状態を設定して、テキスト生成および表示位置調整
			this.setTextContent(blockItem2, editedTemplate.getTextStyle().getText());
			this.applyTextGeometry(blockItem2, this.findLinkedItems(blockItem2),editedTemplate);
			this.applyLayerOffset(blockItem2, editedTemplate.getTextStyle().getX(), editedTemplate.getTextStyle().getY(), editedTemplate);
			this.applyLayerSize(blockItem2, editedTemplate, editedTemplate.getSizing().getWidth(), editedTemplate.getSizing().getHeight());
			blockItem2.invalidate();
		}
		Iterator<GeometryOverlayView> it2__ = this.elements.iterator();
		while (it2__.hasNext()) {
			GeometryOverlayView geometry = it2__.next();
			editedGeometry = geometry.getEditedTmpGeometry();
			if (editedGeometry == null) {
				continue;
			}
			this.applyLayerPosition(geometry,editedGeometry.getLineSpacing(),editedGeometry.getGravity(),editedGeometry);
			geometry.invalidate();
		}
		this.currentTemplate2 = null;
		this.editedItems = null;
		this.fromTemplate = false;
		return;
	}

	private void showPreviewLayout() {
		this.adjustLayout.setVisibility(View.VISIBLE);
		this.saveButton.setVisibility(View.VISIBLE);
		this.hideProgressSpinner();
		this.adjustButton.setVisibility(View.VISIBLE);
		this.cancelButton.setVisibility(View.VISIBLE);
		this.updateNoticeIcon();
		this.controlLayout.setVisibility(View.INVISIBLE);
		this.editHintLayout.setVisibility(View.INVISIBLE);
		InstaxUtil.stopLoadingAnimation(this.iconView2);
		this.toolbarLayout.setVisibility(View.INVISIBLE);
		this.shareButton.setVisibility(View.VISIBLE);
		this.updateNoticeIcon();
		// The third cancel button is hidden only on the reprint screen.
		if (this.imageIndex == InstaxUtil.ScreenId.REPRINT.value) {
			this.cancelButton3.setVisibility(View.INVISIBLE);
		}
		else {
			this.cancelButton3.setVisibility(View.VISIBLE);
		}
		this.titleText.setVisibility(View.INVISIBLE);
		this.connectedText.setVisibility(View.VISIBLE);
		Drawable lineDrawable = this.getResources().getDrawable(DrawableRes.headerBackground);
		this.topLayout.setBackgroundDrawable(lineDrawable);
		// Wi-Fi is enabled only for screens that are share targets.
		if (!InstaxUtil.isShareTarget(this.imageIndex)) return;

		WifiControl.enableWifi(this.getApplicationContext());
		return;
	}

	private void loadPreviewImage() {
		this.editPanel2.setCurrentValue(null);
		// The editor's matrix, offsets, scale and rotation are copied to the container before any
		// image is set, in both branches.
		this.userPhotoContainer.setSrcMatrixValues(this.imageEditor.getMatrix());
		this.userPhotoContainer.setTotalMoveMent(this.imageEditor.getOffsets());
		this.userPhotoContainer.setTotalScale(this.imageEditor.getScale());
		this.userPhotoContainer.setTotalRotation(this.imageEditor.getRotation());
		this.isConnected = false;
		// With no current text, the container is emptied and its file path set to that null value.
		// Otherwise the image is loaded through the filter of the editor's quaternary type.
		if (this.imageEditor.getCurrentText() == null) {
			this.userPhotoContainer.setImageBitmap(null);
			this.userPhotoContainer.setImageDrawable(null);
			this.userPhotoContainer.setFilePath(this.imageEditor.getCurrentText());
			return;
		}
		this.applyFilterToEditor(this.imageEditor.getQuaternaryType());
		return;
	}

	/**
	 * Exactly the child with the given id is selected. If no child matches, every tab ends up
	 * deselected.
	 */
	private void selectTabById(int id) {
		int count = this.pagerLayout.getChildCount();
		int index = 0;
		while (index < count) {
			View pageBtn = this.pagerLayout.getChildAt(index);
			boolean selected = false;
			if (id == pageBtn.getId()) {
				selected = true;
			}
			pageBtn.setSelected(selected);
			index++;
		}
	}

	private void clearPreviewImage() {
		this.userPhotoContainer.setImageBitmap(null);
		this.userPhotoContainer.setOriginalBmp(null);
		System.gc();
		this.imageEditor.setPending(false);
		// The status view is hidden only when the editor is flagged or its text has changed.
		if (this.imageEditor.isFlagged() || this.imageEditor.hasTextChanged()) {
			this.hideStatusView(false);
		}
		return;
	}

	private void updateNoticeIcon() {
		// The action bar is shown only while at least one user template exists.
		if (NameCardTemplateUtil.getUserTemplateCount(this.getApplicationContext()) == 0) {
			this.actionBar.setVisibility(View.INVISIBLE);
			return;
		}
		this.actionBar.setVisibility(View.VISIBLE);
	}

	/**
	 * All three dialogs must be non-null here. Only those currently showing are dismissed.
	 */
	private void dismissDialogs() {
		if (this.alertDialog.isShowing()) {
			this.alertDialog.dismiss();
		}
		if (this.filterPanel.isShowing()) {
			this.filterPanel.dismiss();
		}
		if (this.deleteDialog.isShowing()) {
			this.deleteDialog.dismiss();
		}
		return;
	}

	private void switchToPreviewMode() {
		this.attachScalableView();
		// attachScalableView runs on every call. The rest of the switch happens only from
		// TEXT_APPEARANCE_MODE or IMAGE_EDIT_MODE.
		if (this.mode != EditMode.TEXT_APPEARANCE_MODE && this.mode != EditMode.IMAGE_EDIT_MODE) return;

		this.setFramesVisibility(View.VISIBLE);
		this.editPanel.hideOptionPanels();
		this.editPanel.setVisibility(View.INVISIBLE);
		this.textEditLayout.setVisibility(View.INVISIBLE);
		this.editPanel2.setVisibility(View.INVISIBLE);
		this.bottomLayout.setVisibility(View.VISIBLE);
		this.imageModeButton.setVisibility(View.INVISIBLE);
		this.textModeButton.setVisibility(View.INVISIBLE);
		this.updateNoticeIcon();
		// The mode must be set before updateDetailVisibility, which shows the cancel button only
		// in PREVIEW_MODE.
		this.mode = EditMode.PREVIEW_MODE;
		this.updateDetailVisibility();
		this.updateSaveButton();
		this.titleText2.setDispStrings(new String[] { this.defaultDisplayText, null });
		this.titleText2.fitTextToWidth();
		if (this.templateList != null) {
			// この枠表示を無効化設定
			Iterator<TextFrameView> it2 = this.templateList.iterator();
			while (it2.hasNext()) {
				TextFrameView templateBlock = it2.next();
				templateBlock.setVisibilityFrame(View.INVISIBLE);
			}
			this.imageEditor.setMode(EditState.Mode.PREVIEW_MODE);
			return;
		}
		return;
	}

	private void checkFilmExchange() {
		InstaxUtil.logDebug(this.logTag, "Judge Show FilmExchangeActivity");
		// Only when sent is 0: if the Wi-Fi setting was changed, reconnect to the external
		// network; otherwise disconnect.
		if (this.filmExchangeState.sent == 0) {
			InstaxControl.getInstance().resetInitialized();
			WifiControl2 wifiCtrl = WifiControl2.getInstance();
			if (wifiCtrl.isWifiSettingChanged()) {
				WifiControl.connectExternalNetwork(this, this.handler, false);
				return;
			}
			WifiControl.disconnectWifi(this);
		}
	}

	private void updatePrintButtonState() {
		ImageView progressIcon = (ImageView)findViewById(IdRes.progressIcon);
		// Save and connect are enabled only when the editor is flagged or its text has changed.
		// The icon follows the same rule.
		if (!this.imageEditor.isFlagged() && !this.imageEditor.hasTextChanged()) {
			progressIcon.setImageResource(DrawableRes.printIconDisabled);
			this.saveButton.setEnabled(false);
			this.connectButton.setEnabled(false);
			if (this.connectButton.getVisibility() == View.VISIBLE) {
				this.connectButton.clearAnimation();
				TextView loadingText = (TextView)findViewById(IdRes.statusText);
				loadingText.setText(this.getString(StringRes.loadingText));
			}
		} else {
			progressIcon.setImageResource(DrawableRes.printIconEnabled);
			this.saveButton.setEnabled(true);
			this.connectButton.setEnabled(true);
			if (this.connectButton.getVisibility() == View.VISIBLE) {
				Animation rotateAnim = AnimationUtils.loadAnimation(this, AnimRes.animation_loading);
				this.connectButton.startAnimation(rotateAnim);
				TextView connectedText = (TextView)findViewById(IdRes.statusText);
				connectedText.setText(this.getString(StringRes.loadingText));
			}
		}
	}

	private void setFramesVisibility(int visibility) {
		Iterator<TextFrameView> it = this.templateList.iterator();
		while (it.hasNext()) {
			TextFrameView blockView = it.next();
			blockView.setEnableFrame(false);
			blockView.setIsSelected(false);
			blockView.setVisibilityFrame(visibility);
		}
		return;
	}

	private void buildTemplateArray() {
		int index = 0;
		this.defaultTemplates = new PrintTemplate[this.templateMap.size()];
		Iterator it = this.templateMap.entrySet().iterator();
		while (it.hasNext()) {
			this.defaultTemplates[index] = (PrintTemplate) ((Map.Entry) it.next()).getValue();
			++index;
		}
		// Sorted ascending by getVersion(), so defaultTemplates follows that order rather than the
		// map's iteration order.
		Arrays.sort(this.defaultTemplates, new IndexComparator());
		return;
	}

	private boolean expandTemplate() {
		InstaxUtil.logDebug(this.logTag, (new StringBuilder("START 対象のテンプレートを展開する：")).append(this.currentTemplate.getVersion()).toString());
		this.adjustPanel.removeAllViews();
		this.resetTemplateList();
		System.gc();
		List decorations = this.currentTemplate.getExtras();
		List settingsList = this.currentTemplate.getItems();
		// Same box side as in attachScalableView2. Example: paddingPx 600 and borderWidth 10.5
		// give (int) 621.0 = 621.
		int frameSize = ((int)((((float)this.paddingPx)) + ((2f * this.borderWidth))));
		this.elements = new ArrayList<GeometryOverlayView>();
		List<GeometryOverlayView> linkedElements = new ArrayList<GeometryOverlayView>();
		this.templateList = new ArrayList<TextFrameView>();
		for(Object o : settingsList) {
			PrintTemplate.Settings settings = (PrintTemplate.Settings) o;
			TextFrameView frameView = new TextFrameView(this.getApplicationContext());
			RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(this.paddingPx,this.paddingPx);
			// 13 is RelativeLayout.CENTER_IN_PARENT, so every frame and overlay is centred in
			// adjustPanel.
			frameParams.addRule(13);
			frameView.setLayoutParams(frameParams);
			frameView.bind(settings,frameSize,this.borderWidth);
			frameView.setOnTouchListener(new TemplateTouchListener());
			this.templateList.add(frameView);
		}
		Iterator decorationIt = decorations.iterator();
		while (decorationIt.hasNext()) {
			PrintTemplate.Decoration geometry = (PrintTemplate.Decoration) decorationIt.next();
			// テキストを貼りつけ枠を検索
			TextFrameView linkedFrame = null;
			// The decoration links to the first frame whose grid ids contain the decoration's
			// getPadding() value. The inner break leaves only the id loop, so the outer loop needs
			// its own break once a match is found.
			Iterator<TextFrameView> frameIt = this.templateList.iterator();
			while(frameIt.hasNext()) {
				TextFrameView candidate = frameIt.next();
				int idIndex = 0;
				while (idIndex < candidate.getDefaultEditText().getGrid().getIds().size()) {
					if (geometry.getPadding() == ((Integer) candidate.getDefaultEditText().getGrid().getIds().get(idIndex)).intValue()) {
						linkedFrame = candidate;
						break;
					}
					++idIndex;
				}
				if (linkedFrame != null) break;
			}
			GeometryOverlayView overlayView = new GeometryOverlayView(this.getApplicationContext());
			RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(this.paddingPx,this.paddingPx);
			overlayParams.addRule(13);
			overlayView.setLayoutParams(overlayParams);
			overlayView.bind(geometry,frameSize,this.borderWidth,linkedFrame);
			this.elements.add(overlayView);
			// A decoration that matches no frame is added to the panel at once. Linked ones are
			// held back so they are added after all unlinked ones.
			if (linkedFrame == null) {
				this.adjustPanel.addView(overlayView);
				continue;
			}
			linkedElements.add(overlayView);
		}
		// Add order sets the z-order: unlinked overlays at the bottom, then linked overlays, then
		// text frames on top. The frames are drawn last and so receive touches first.
		Iterator<GeometryOverlayView> linkedIt = linkedElements.iterator();
		while (linkedIt.hasNext()) {
			this.adjustPanel.addView(linkedIt.next());
		}
		Iterator<TextFrameView> frameViewIt = this.templateList.iterator();
		while (frameViewIt.hasNext()) {
			this.adjustPanel.addView(frameViewIt.next());
		}
		this.adjustPanel.invalidate();
		this.imageEditor.setOriginalPath(null);
		// For a user template, the footer path becomes both the current and the original photo
		// path and is marked pending. For other types the original path stays null.
		if (this.currentTemplate.getCopies() == PrintTemplate.TemplateType.USER_TEMPLATE.getValue()) {
			this.imageEditor.setFilePath(this.currentTemplate.getFooter());
			this.imageEditor.setOriginalPath(this.currentTemplate.getFooter());
			this.imageEditor.setPending(true);
		}
		// When the editor is flagged and the activity returns from the template list, the photo
		// already shown in the container replaces the path set above.
		if (this.imageEditor.isFlagged()) {
			if (this.lastRequestCode == InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value) {
				this.imageEditor.setFilePath(this.userPhotoContainer.getFilePath());
				this.imageEditor.setOriginalPath(this.userPhotoContainer.getFilePath());
				this.imageEditor.setPending(true);
			}
		}
		// A save is requested on every expansion except a return from the template list.
		if (this.lastRequestCode != InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value) {
			this.requestSave();
		}
		// Reset so that a later expansion is not treated as a return from the template list. This
		// method always returns true.
		this.lastRequestCode = Integer.MIN_VALUE;
		InstaxUtil.logDebug(this.logTag, "END 対象のテンプレートを展開した");
		return true;
	}

	private void showAdScreen() {
		InstaxUtil.logDebug(this.logTag, "広告画面を表示する");
		Intent intent = new Intent(this.getApplicationContext(), FilmExchangeActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Dialogs are dismissed before views and lists are released. Several fields are nulled
	 * afterwards, so no other method here may run after this one.
	 */
	private void releaseResources() {
		InstaxUtil.logDebug(this.logTag, "finishActivity");
		InstaxUtil.dismissDialog(this.alertDialog);
		InstaxUtil.dismissDialog(this.filterPanel);
		InstaxUtil.dismissDialog(this.deleteDialog);
		InstaxUtil.dismissDialog(this.asyncTaskHolder);
		InstaxUtil.recycleImageView(this.backButton);
		InstaxUtil.recycleImageView(this.adjustButton);
		InstaxUtil.recycleImageView(this.cancelButton);
		InstaxUtil.recycleImageView(this.editButton);
		InstaxUtil.recycleImageView(this.addButton);
		InstaxUtil.recycleImageView(this.cancelButton3);
		InstaxUtil.recycleImageView(this.confirmButton);
		InstaxUtil.recycleImageView(this.loadingImage);
		InstaxUtil.recycleImageView(this.overlayImage);
		InstaxUtil.recycleImageView(this.previewImage);
		if (this.adjustPanel != null) {
			this.adjustPanel.removeAllViews();
		}
		this.adjustPanel = null;
		if (this.pagerLayout != null) {
			this.pagerLayout.removeAllViews();
			this.pagerLayout = null;
		}
		InstaxUtil.releaseView(this.userPhotoContainer);
		this.sortedTemplates = null;
		if (this.templateList != null) {
			this.templateList.clear();
			this.templateList = null;
		}
		if (this.elements != null) {
			this.elements.clear();
			this.elements = null;
		}
		if (this.templateMap != null) {
			this.templateMap.clear();
			this.templateMap = null;
		}
		if (this.templateMap2 != null) {
			this.templateMap2.clear();
			this.templateMap2 = null;
		}
		// Recycled only if not already recycled, so a second call does nothing.
		if (this.previewBitmap != null && !this.previewBitmap.isRecycled()) {
			this.previewBitmap.recycle();
			this.previewBitmap = null;
		}
		if (this.editCallback != null) {
			if (this.editCallback.isShowing()) {
				this.editCallback.dismiss();
			}
			this.editCallback = null;
		}

		System.gc();
		return;
	}

	private void resumeLayout(boolean skipLayout) {
		InstaxUtil.logDebug(this.logTag, "toResumeLayout");
		// RESUME_MODE is set even when skipLayout is true. Only the layout changes are skipped.
		this.imageEditor.setMode(EditState.Mode.RESUME_MODE);
		if (skipLayout) {
			return;
		}
		else {
			if (this.progressDialog.isShowing()) {
				InstaxUtil.logDebug(this.logTag, "処理中ダイアログを非表示");
				this.progressDialog.dismiss();
			}
			InstaxUtil.logDebug(this.logTag, "画面表示要素を印刷再開用に変更変更");
			this.adjustLayout.setVisibility(View.VISIBLE);
			this.adjustButton.setVisibility(View.VISIBLE);
			this.cancelButton.setVisibility(View.VISIBLE);
			this.updateNoticeIcon();
			this.controlLayout.setVisibility(View.INVISIBLE);
			this.editHintLayout.setVisibility(View.INVISIBLE);
			this.toolbarLayout.setVisibility(View.INVISIBLE);
			this.shareButton.setVisibility(View.VISIBLE);
			this.updateNoticeIcon();
			this.cancelButton3.setVisibility(View.INVISIBLE);
			// When connected at start, the save button is swapped for the spinner and dirty is
			// cleared.
			if (!this.isConnectedAtStart) {
				this.saveButton.setVisibility(View.VISIBLE);
				this.hideProgressSpinner();
			}
			else {
				this.saveButton.setVisibility(View.INVISIBLE);
				this.showProgressSpinner();
				this.dirty = false;
			}
			return;
		}
	}

	// Takes the photo view out of its container and fits the mask to the container's area.
	private ScalableView attachScalableView2() {
		int outWidth = 0;
		int outHeight = 0;
		int[] outLocation = new int[]{0,0};
		ScalableView scalableView = null;
		// Only the first ScalableView child is used. Its target box is middleLayout's window
		// position moved up and left by borderWidth, with each side paddingPx + 2 * borderWidth
		// long.
		for(int childIndex = 0; childIndex < this.previewLayout.getChildCount(); ++childIndex) {
			View childItem = this.previewLayout.getChildAt(childIndex);
			if (childItem instanceof ScalableView) {
				scalableView = (ScalableView)childItem;
				this.middleLayout.getLocationInWindow(outLocation);
				outLocation[0] = (int)(((float)outLocation[0]) - this.borderWidth);
				outLocation[1] = (int)(((float)outLocation[1]) - this.borderWidth);
				// Example: paddingPx 600 and borderWidth 10 give a 620 x 620 box. A middleLayout
				// at (100, 200) is shifted to (90, 190). Float results are truncated to int.
				outWidth = (int)(((float)this.paddingPx) + (2f * this.borderWidth));
				outHeight = (int)(((float)this.paddingPx) + (2f * this.borderWidth));
				break;
			}
		}
		// Requires previewLayout to hold a ScalableView child. The loop above is the only place
		// scalableView is assigned, and it is dereferenced here without a check.
		ViewParent parentItem = scalableView.getParent();
		int height = 0;
		int width = 0;
		int[] parentLocation = new int[2];
		// A LinearLayout parent gives its full bounds to the mask. A FrameLayout parent is inset
		// by borderWidth on every side: at 640 wide with border 10, the mask gets width 620 and x
		// + 10. Any other parent type leaves the size at 0 x 0 and the location at (0, 0).
		if (parentItem instanceof LinearLayout) {
			LinearLayout layoutNameCard = (LinearLayout)parentItem;
			layoutNameCard.removeView(scalableView);
			layoutNameCard.getLocationInWindow(parentLocation);
			width = layoutNameCard.getWidth();
			height = layoutNameCard.getHeight();
		} else if (parentItem instanceof FrameLayout) {
			FrameLayout layoutPhoto = (FrameLayout)parentItem;
			layoutPhoto.removeView(scalableView);
			layoutPhoto.getLocationInWindow(parentLocation);
			parentLocation[0] = (int) (((float) parentLocation[0]) + borderWidth);
			parentLocation[1] = (int) (((float) parentLocation[1]) + borderWidth);
			width = (int)(((float)layoutPhoto.getWidth()) - (2f * this.borderWidth));
			height = (int)(((float)layoutPhoto.getHeight()) - (2f * this.borderWidth));
		}
		if (maskView == null) {
			maskView = (MaskImageView)findViewById(IdRes.maskView);
		}
		int[] offset = new int[2];
		int[] maskLocation = new int[2];
		maskView.getLocationInWindow(maskLocation);
		// The horizontal offset is the parent's window x as is. Only the vertical offset is made
		// relative to the mask's own window position.
		offset[0] = parentLocation[0];
		offset[1] = parentLocation[1] - maskLocation[1];
		maskView.applyMask(offset,width,height);
		// The mask is applied before the view is resized and made touchable, so the overlay is
		// visible once scaling starts.
		this.setOverlayVisibility(View.VISIBLE);
		scalableView.setViewSize(outWidth,outHeight,outLocation);
		scalableView.setTouchable(true);
		return scalableView;
	}

	/**
	 * Searches direct children only and returns the first match, or null if none has the id.
	 */
	private RelativeLayout findPreviewContainer(ViewGroup group) {
		RelativeLayout result = null;
		int index = 0;
		while (index < group.getChildCount()) {
			View child = group.getChildAt(index);
			if (child.getId() == IdRes.previewContainer) {
				result = (RelativeLayout)child;
				break;
			}
			++index;
		}
		return result;
	}

	private class IndexComparator implements Comparator {
		public int compareByIndex(PrintTemplate first, PrintTemplate second) {
			int result = first.getVersion() - second.getVersion();
			return result;
		}

		@Override
		public int compare(Object a0, Object a1) {
			return this.compareByIndex(((PrintTemplate)a0),((PrintTemplate)a1));
		}
	}
}
