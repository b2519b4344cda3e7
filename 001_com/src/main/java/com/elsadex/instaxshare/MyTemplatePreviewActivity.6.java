package com.elsadex.instaxshare;

import Component.EditTextCustom;
import Component.EditTextPanelLayout;
import Component.LayoutEditPanel;

import app.model.GeometryOverlayView;
import app.model.SingleButtonDialog;
import app.model.TextFrameView;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.ui.BaseActivity;
import app.ui.LogViewDialog;
import app.ui.ResourceIdsE;

import app.editor.EditState;
import app.printer.PrinterInfoDialog;

public class MyTemplatePreviewActivity extends BaseActivity implements Handler.Callback {
	private Map itemMap;
	private int groupByDateSelectedPosition;
	private EditTextCustom editText;
	private boolean isConnectedAtStart, isPreviewReady;
	private LinearLayout toolbarLayout, actionLayout;
	private EditTextPanelLayout editPanel;
	private ImageButton textModeButton, imageModeButton, addButton2, confirmButton;
	private TextView hintText2, titleView;
	private int groupByDateGridPosition;
	private LayoutEditPanel editPanel2;
	private boolean isFirstLoad;
	private CustomProgress loadingProgress;
	private boolean editing, addingScalable, fromTemplate;
	private boolean editFinished;
	private InstaxControlDialog filterPanel, alertDialog;
	private int imageIndex, selectedIndex, bunkatsuIndex;
	private EditState imageEditor;
	private String extraKey;
	private String savedText;
	private boolean[] selectedFlags;
	private ScalableView scalableView;
	private SingleButtonDialog singleButtonDialog;
	private RelativeLayout adjustModeImageLayout;
	private List templateList;
	private List elements;
	private TextFrameView currentTemplate2;
	private LogViewDialog asyncTaskHolder;
	private PrinterInfoDialog editCallback;
	private PrintTemplate currentTemplate;
	private PrintTemplate pendingTemplate;
	private int currentEditIndex;

	private ArrayList getTemplateViews() {
		ArrayList templates = new ArrayList();
		// The list always has exactly one entry, even when scalableView is null.
		templates.add(scalableView);
		return templates;
	}

	public void onTextEditReady() {}

	private ScalableView findTemplateView(ViewGroup container) {
		// Only direct children are searched, and the first match is returned.
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof ScalableView)
				return (ScalableView) container.getChildAt(i);

		return null;
	}

	/**
	 * These static setters let other classes write this activity's private fields.
	 */
	static void setTemplateData(MyTemplatePreviewActivity templatePreviewActivity, LogViewDialog asyncTaskHolder) {
		templatePreviewActivity.asyncTaskHolder = asyncTaskHolder;
	}

	static void setEditCallback(MyTemplatePreviewActivity templatePreviewActivity, PrinterInfoDialog callback) {
		templatePreviewActivity.editCallback = callback;
	}

	static void setEditTextData(MyTemplatePreviewActivity templatePreviewActivity, PrintTemplate currentEditText) {
		templatePreviewActivity.currentTemplate = currentEditText;
	}

	static void setPreviousEditTextData(MyTemplatePreviewActivity templatePreviewActivity, PrintTemplate previousEditText) {
		templatePreviewActivity.pendingTemplate = previousEditText;
	}

	static void setCurrentTextIndex(MyTemplatePreviewActivity templatePreviewActivity, int index) {
		templatePreviewActivity.currentEditIndex = index;
	}

	static void setMoveHistory(MyTemplatePreviewActivity templatePreviewActivity, EditState moveHistory) {
		templatePreviewActivity.imageEditor = moveHistory;
	}

    public void clearSelectedTemplate() {
		ScalableView view = findTemplateView(adjustModeImageLayout);
		// Nothing happens when the layout has no ScalableView child.
		if (view == null) return;
		// Moved values are restored before aligning and scaling, so both start from the restored
		// position.
		view.restoreMovedValues();
		alignScalableView(true);
        editPanel2.scaleImage(view);
    }

	private void applyTextGeometry(TextFrameView templ, List<GeometryOverlayView> linkedItems, PrintTemplate.Settings editData) {
		PrintTemplate.TextStyle textStyle = editData.getTextStyle();
		textStyle.setLetterSpacing(editData.getTextStyle().getLetterSpacing());
		PrintTemplate.Offset offset = editData.getOffset();
		offset.setLeft(editData.getOffset().getLeft());
		offset.setTop(editData.getOffset().getTop());
		editData.setTextStyle(textStyle);
		templ.applyEditText(editData);
		// Linked overlays are refreshed after applyEditText so they see the new settings. A null
		// list skips the refresh.
		if (linkedItems != null) {
			Iterator iterator = linkedItems.iterator();

			while (iterator.hasNext()) {
				GeometryOverlayView view = (GeometryOverlayView) iterator.next();
				view.refresh();
			}
		}
	}

	// Items whose geometry id matches one of the ids on the text's grid.
	private List findLinkedItems(TextFrameView template) {
		List linkedItems = new ArrayList();
		Iterator iterator = elements.iterator();
		while (iterator.hasNext()) {
			GeometryOverlayView item = (GeometryOverlayView) iterator.next();
			// An item matching both ids is still added only once.
			if (template.getEditText().getGrid().getFirstId() == item.getEditGeometry().getId() || template.getEditText().getGrid().getSecondId() == item.getEditGeometry().getId())
				linkedItems.add(item);
		}
		return linkedItems;
	}

	private void setTextContent(TextFrameView previousEditText, String textContent) {
		PrintTemplate.Settings tempEditData = previousEditText.getEditText();
		if (previousEditText == currentTemplate2 && !tempEditData.getTextStyle().equals(textContent))
			fromTemplate = true;
		PrintTemplate.TextStyle textStyle = tempEditData.getTextStyle();
		textStyle.setFontFamily(textContent);
		tempEditData.setTextStyle(textStyle);
		// The frame is updated before its linked items are looked up and refreshed.
		previousEditText.applyEditText(tempEditData);
		List linkedItems = findLinkedItems(previousEditText);
		Iterator iterator = linkedItems.iterator();
		while (iterator.hasNext()) {
			GeometryOverlayView item = (GeometryOverlayView) iterator.next();
			item.refresh();
		}
	}

	private void launchWithState(Class target) {
		Intent intent = new Intent(this.getApplicationContext(), target);
		intent.putExtra("SelectedLists", selectedFlags);
		intent.putExtra("ScrollMovement", selectedIndex);
		intent.putExtra("GroupByDateGridPosition", groupByDateGridPosition);
		intent.putExtra("GroupByDateSelectedPosition", groupByDateSelectedPosition);
		intent.putExtra(extraKey, imageIndex);
		intent.putExtra("BunkatsuTemplateIndex", bunkatsuIndex);
		// The result comes back through onActivityResult with request code 536.
		startActivityForResult(intent, 536);
	}

	public boolean hasEditedItems(boolean allItems) {
		Iterator iterator = templateList.iterator();

		TextFrameView template;
		// Text frames are checked before geometry items, and the first change found ends the scan.
		while(iterator.hasNext()) {
			template = (TextFrameView) iterator.next();
			// When allItems is true, changes from the defaults are checked. Otherwise only the
			// temporary edit changes are checked.
			if (allItems) {
				if (template.isDefaultChanged()) {
					return true;
				}
			} else if (template.isEditedTmpChanged()) {
				return true;
			}
		}

		iterator = elements.iterator();

		while(iterator.hasNext()) {
			GeometryOverlayView item = (GeometryOverlayView) iterator.next();
			if (allItems) {
				if (item.hasGeometryChange()) {
					return true;
				}
			} else if (item.hasEditedTmpChange()) {
				return true;
			}
		}

		return false;
	}

	public boolean hasMovedTemplate() {
		// Each entry is compared exactly against the same index in the editor's offsets, so that
		// array must be at least as long as this one.
		float[] offsets = scalableView.getTotalMoveMent();
		for (int i = 0; i < offsets.length; ++i)
			if (offsets[i] != imageEditor.getOffsets()[i])
				return true;

		return false;
	}

	public void closeTextEditor() {
		editing = false;
		// Mode 3 keeps the soft keyboard hidden. Visibility 0 shows a view and 4 hides it while
		// keeping its layout space.
		getWindow().setSoftInputMode(3);
		String text = ((TextFrameView) templateList.get(currentEditIndex)).getEditText().getTextStyle().getFontFamily();
		String[] lines = text.split("\n");
		// A trailing-newline-only string splits to an empty array, and an empty first line leaves
		// the previous hint unchanged.
		if (lines.length > 0 && lines[0].length() > 0)
			hintText2.setText(lines[0]);
		confirmButton.setVisibility(4);
		imageModeButton.setVisibility(0);
		textModeButton.setVisibility(0);
		editPanel.setVisibility(0);
		editText.setVisibility(4);
		editText.clearFocus();
		actionLayout.setVisibility(0);
		findViewById(ResourceIdsE.editControls).setVisibility(0);
	}

	// Shrinks to fit inside the target when the overlay is at least as large, otherwise enlarges to cover it.
	private float getFitScale(int overlayWidth, int overlayHeight, int targetWidth, int targetHeight) {
		// A zero overlay side gives Infinity, or NaN when the target side is also zero, rather
		// than an exception, because the division is done in float.
		float scale;
		// Example: overlay 200x100 and target 400x300 give max(3.0, 2.0) = 3.0, so 600x300 covers
		// the target. Overlay 800x600 and the same target give min(0.5, 0.5) = 0.5.
		if (overlayHeight < targetHeight || overlayWidth < targetWidth) {
			float heightScale = (float) targetHeight / (float) overlayHeight;
			float widthScale = (float) targetWidth / (float) overlayWidth;
			scale = Math.max(heightScale, widthScale);
		} else {
			float heightScaleFit = (float) targetHeight / (float) overlayHeight;
			float widthScaleFit = (float) targetWidth / (float) overlayWidth;
			scale = Math.min(heightScaleFit, widthScaleFit);
		}
		return scale;
	}
}
