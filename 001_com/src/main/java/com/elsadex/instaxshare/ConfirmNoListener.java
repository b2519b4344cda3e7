/*
 * When the left button is pressed for a non-default template, it closes the shared confirmation
 * dialog and calls callCanApplyTemplate with false for the current template before releasing the
 * control parts.
 */
package com.elsadex.instaxshare;

import android.view.View;

class ConfirmNoListener implements View.OnClickListener {
    final TemplateActionListener listener;

    ConfirmNoListener(TemplateActionListener listener) {
        this.listener = listener;
    }

    public void onClick(View view) {
        TemplateActionListener.getConfirmDialog(listener).dismiss();
        MyTemplatePreviewActivity.callCanApplyTemplate(listener.activity, false, listener.activity.currentTemplate);
        listener.activity.releaseControlParts();
    }
}
