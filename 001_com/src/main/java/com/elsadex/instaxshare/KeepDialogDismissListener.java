/*
 * For the non-default template branch, the right button dismisses the confirmation dialog and
 * releases the control parts without applying the template.
 */
package com.elsadex.instaxshare;

import android.view.View;

class KeepDialogDismissListener implements View.OnClickListener {
    final TemplateActionListener listener;

    KeepDialogDismissListener(TemplateActionListener listener) {
        this.listener = listener;
    }


    @Override
    public void onClick(View view) {
        TemplateActionListener.getConfirmDialog(listener).dismiss();
        listener.activity.releaseControlParts();
    }
}
