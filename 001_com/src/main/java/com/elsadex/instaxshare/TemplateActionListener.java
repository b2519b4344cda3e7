/*
 * Handles the click that saves or applies a template in MyTemplatePreviewActivity and picks the
 * dialog to show. The dialog it creates is kept in a field, and the button listeners get it back
 * through the static getters so they can dismiss it. Each click builds a new dialog and replaces
 * the one stored before, and every path first dismisses the activity's layoutState.
 */
package com.elsadex.instaxshare;

import app.model.SingleButtonDialog;
import app.model.TwoButtonDialog;

import android.view.View;

class TemplateActionListener implements View.OnClickListener {
    private SingleButtonDialog limitDialog;

    TemplateActionListener(MyTemplatePreviewActivity activity) {
        this.activity = activity;
    }

    private TwoButtonDialog confirmDialog;
    final MyTemplatePreviewActivity activity;

    /**
     * Nothing to save: not started from a template, no values changed, and no pending edit with
     * text, so the panel just closes.
     */
    public void onClick(View v) {
        if (!activity.fromTemplate && !activity.imageEditor.hasValuesChanged()
                && (!activity.imageEditor.isPending() || (activity.imageEditor.getCurrentText() == null))) {
            activity.layoutState.dismiss();
            activity.releaseControlParts();
        } else if (activity.currentTemplate.getCopies() == PrintTemplate.TemplateType.DEFAULT_TEMPLATE.getValue()) {
            // Example: with 30 entries the limit message is shown, while with 29 a confirmation
            // dialog offers to apply the template.
            if (activity.templateMap2.size() >= 30) {
                activity.layoutState.dismiss();
                limitDialog = new SingleButtonDialog(activity);
                limitDialog.setMessage(String.format(activity.getString(R.string.Txt_LimitFreeTemp), 30));
                limitDialog.setButtonListener(new LimitAckListener(this));
                limitDialog.show();
            } else {
                confirmDialog = new TwoButtonDialog(activity);
                confirmDialog.setMessage(activity.getString(R.string.Txt_ConfirmTemplate));
                confirmDialog.setLeftListener(new ConfirmYesListener(this));
                confirmDialog.setRightListener(new ClearDialogDismissListener(this));
                activity.layoutState.dismiss();
                confirmDialog.show();
            }
        } else {
            // Other templates get a confirmation whose left button calls callCanApplyTemplate with
            // false, and whose right button keeps the template as it is.
            confirmDialog = new TwoButtonDialog(activity);
            confirmDialog.setMessage(activity.getString(R.string.Txt_ConfirmTemplate));
            confirmDialog.setLeftListener(new ConfirmNoListener(this));
            confirmDialog.setRightListener(new KeepDialogDismissListener(this));
            activity.layoutState.dismiss();
            confirmDialog.show();
        }
    }

    static SingleButtonDialog getLimitDialog(TemplateActionListener listener) {
        return listener.limitDialog;
    }

    static TwoButtonDialog getConfirmDialog(TemplateActionListener listener) {
        return listener.confirmDialog;
    }
}
