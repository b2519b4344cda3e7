/*
 * Shows the help layout without a title bar and wires a click listener to the back image. On the
 * back key or destroy it recycles the views under the root layout before finishing.
 */
package com.elsadex.instaxshare;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class HelpActivity extends Activity {
	
	private LinearLayout rootLayout;
	
	/**
	 * レイアウトのリソースを解放して画面を終了する
	 */
	final void releaseAndFinish() {
		
		AppUtil.recycleViews(this.rootLayout);
		System.gc();
		finish();
		
	}	
	
	@Override
	public void onBackPressed() {
		
		releaseAndFinish();
		super.onBackPressed();
		
	}
	
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		
		rootLayout = (LinearLayout) findViewById(R.id.helpRootLayout);
				
		((ImageView) findViewById(R.id.helpBackButtonImage)).setOnClickListener(new HelpBackClickListener(this));
		
	}
	
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		
		// After a back press this runs a second time, because finish leads to onDestroy.
		releaseAndFinish();
		super.onDestroy();
		
	}
	
	
}
