/*
 * Shows a help layout with a close button. The close button, finishScreen and onDestroy all go
 * through closeScreen, which recycles the content views, requests garbage collection and finishes
 * the activity.
 */
package com.elsadex.instaxshare.settingandinfo;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.editor.InstaxUtil;
import app.ui.BaseActivity;
import ui.IdRes;
import ui.LayoutRes;

public class HelpActivity extends BaseActivity {

	private LinearLayout contentLayout;
	
    // Activity lifecycle ---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutRes.helpLayout);
		
		contentLayout = (LinearLayout) findViewById(IdRes.helpContent);
        ImageView closeButton = (ImageView) findViewById(IdRes.helpCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeScreen();
				
			}
		});
    }

    @Override
    protected void onDestroy() {
        closeScreen();
        super.onDestroy();
    }

    /**
     * contentLayout is only set in onCreate, so this relies on onCreate having run. finishScreen
     * calls this before the base class's own finishScreen.
     */
    private void closeScreen() {
        InstaxUtil.recycleView(contentLayout);
        System.gc();
        finish();
    }
    
    @Override
    public void finishScreen() {
        closeScreen();
        super.finishScreen();
    }

}
