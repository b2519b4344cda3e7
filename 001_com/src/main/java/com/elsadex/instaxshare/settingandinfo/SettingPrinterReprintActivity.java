/*
 * Edits the reprint on/off preference and saves it only when OK is pressed. onCreate reads the
 * stored boolean from the settings preferences, defaulting to true when the key is absent, into
 * reprintEnabled. Tapping the icon flips that field and redraws the icon. OK writes the field back
 * and closes; cancel and back close without writing, so a toggle that was not confirmed is
 * dropped.
 */
package com.elsadex.instaxshare.settingandinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.BaseActivity;
import ui.LayoutResources;
import app.ui.StringResources;
import ui.ViewIds;

import app.editor.InstaxUtil;

import analytics.Analytics;

public class SettingPrinterReprintActivity extends BaseActivity {
    
    private final String logTag = SettingPrinterReprintActivity.class
            .getSimpleName();
    private SharedPreferences preferences;
    /**
     * The true here is replaced in onCreate by the stored value, whose own default is also true.
     */
    private boolean reprintEnabled = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutResources.settingPrinterReprint);
        
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        
        preferences = getSharedPreferences(getResources().getString(StringResources.settingsPrefsName),
                Context.MODE_PRIVATE);
        
        reprintEnabled = preferences.getBoolean(
                getResources().getString(StringResources.reprintPrefKey), true);
        
        // リプリントアイコンのサイズを調整する
        final int COMMON_HEADER_HEIGHT = dm.heightPixels - getSystemBarsVerticalInset();
        final double rate = 0.07;
        
        // The icon is a square 7% of the usable height; for example, 1800 px gives a 126×126 icon.
        final int fixedImageWidth = (int)(COMMON_HEADER_HEIGHT * rate);
        
        
        final LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(fixedImageWidth, fixedImageWidth);
        
        final ImageView toggleIcon = (ImageView)this.findViewById(ViewIds.reprintToggle);
        toggleIcon.setLayoutParams(param1);
        
        toggleIcon.setOnClickListener(new ReprintClickListener());
        
        // The icon is drawn once to match the stored value, before any tap.
        updateToggleIcon(toggleIcon);
        
        final View okButton = this.findViewById(ViewIds.reprintOkButton);
        final View cancelButton = this.findViewById(ViewIds.reprintCancelButton);
        
        okButton.setOnTouchListener(new ReprintTouchListener());
        
        cancelButton.setOnTouchListener(new ReprintTouchListener());
        
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
        
        Analytics.trackScreen(getApplicationContext(),
                "SettingReprint");
    }
    
    
    /**
     * Level 1 shows on and level 0 shows off, the same mapping the password screen's toggle uses.
     */
    private void updateToggleIcon(final ImageView toggleIcon) {
        if (reprintEnabled == true) {
            
            toggleIcon.setImageLevel(1);
        } else {
            
            toggleIcon.setImageLevel(0);
        }
    }
    
    private void cleanupAndFinish() {
        
        InstaxUtil.recycleView(this.findViewById(ViewIds.reprintRoot));
        System.gc();
        
        finish();
    }
    
    @Override
    public void finishScreen() {
        
        // Back is tracked with the same Cancel action as the cancel button, and it also leaves the
        // preference unchanged.
        Analytics.trackAction(getApplicationContext(),
                "SettingReprint",
                "SettingReprint_Cancel");
        
        cleanupAndFinish();
        
        super.finishScreen();
    }
    
    private class ReprintTouchListener implements View.OnTouchListener {
        
        @Override
        public boolean onTouch(final View v,
                final MotionEvent event) {
            if (InstaxUtil.onExclusiveTouch(v, event)) {
                
                return false;
            }
            // Touches on any view other than these two ids do nothing.
            if (v.getId() ==
                    ViewIds.reprintOkButton) {
                Analytics.trackAction(
                        getApplicationContext(),
                        "SettingReprint",
                        "SettingReprint_OK");
                
                final SharedPreferences.Editor editor = preferences.edit();
                
                InstaxUtil.logDebug(logTag,
                        String.format("Reprint Setting %s.",
                                (reprintEnabled ? "ON"
                                : "OFF")));
                
                editor.putBoolean(getResources().getString(StringResources.reprintPrefKey), reprintEnabled);
                // commit writes synchronously, so the new value is stored before the screen
                // finishes and any screen read after it sees it.
                editor.commit();
                
                cleanupAndFinish();
            } else if (v.getId() == ViewIds.reprintCancelButton) {
                
                Analytics.trackAction(
                        getApplicationContext(),
                        "SettingReprint",
                        "SettingReprint_Cancel");
                InstaxUtil.logDebug(logTag,
                        "Reprint Setting Chage Cancel.");
                
                cleanupAndFinish();
            }
        
            return false;
        }
    }
    
    private class ReprintClickListener implements
            View.OnClickListener {
        
        @Override
        public void onClick(final View v) {
            // Only the in-memory flag changes here; the value is stored only on OK.
            reprintEnabled = !reprintEnabled;
            updateToggleIcon((ImageView)v);
        }
    }
}
