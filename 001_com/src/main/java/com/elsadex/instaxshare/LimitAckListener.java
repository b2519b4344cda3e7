/*
 * Acknowledges the template-limit dialog by dismissing it and releasing the activity's control
 * parts.
 */
package com.elsadex.instaxshare;

import android.view.View;

class LimitAckListener implements View.OnClickListener {
    final TemplateActionListener listener;

    LimitAckListener(TemplateActionListener listener) {
        this.listener = listener;
    }

    public void onClick(View view) {
        TemplateActionListener.getLimitDialog(listener).dismiss();
        listener.activity.releaseControlParts();
    }
}
