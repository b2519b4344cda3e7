/*
 * When the left button is pressed for a default template under the limit, it closes the shared
 * confirmation dialog and calls callCanApplyTemplate with true for the current template, then
 * releases the control parts.
 */
package com.elsadex.instaxshare;

import android.view.View;

class ConfirmYesListener implements View.OnClickListener {
    final TemplateActionListener listener;

    ConfirmYesListener(TemplateActionListener listener) {
        this.listener = listener;
    }


    @Override
    public void onClick(View view) {
        TemplateActionListener.getConfirmDialog(listener).dismiss();
        MyTemplatePreviewActivity.callCanApplyTemplate(listener.activity, true, listener.activity.currentTemplate);
        listener.activity.releaseControlParts();
    }
}
