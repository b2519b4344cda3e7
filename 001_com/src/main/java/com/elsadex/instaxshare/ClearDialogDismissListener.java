/*
 * Dismisses the confirmation dialog held by the given TemplateActionListener, then releases the
 * activity's control parts without applying any template.
 */
package com.elsadex.instaxshare;

import android.view.View;

class ClearDialogDismissListener implements View.OnClickListener {
    final TemplateActionListener listener;

    ClearDialogDismissListener(TemplateActionListener listener) {
        this.listener = listener;
    }


    @Override
    public void onClick(View view) {
        TemplateActionListener.getConfirmDialog(listener).dismiss();
        listener.activity.releaseControlParts();
    }
}
