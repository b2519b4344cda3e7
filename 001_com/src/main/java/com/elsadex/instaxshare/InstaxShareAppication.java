/*
 * Application class that keeps static references to itself and a first-run flag, and connects
 * ContextInitializer when the base context is attached. In onCreate it resets its flags and
 * initializes Analytics, with a beta flag taken from the installed package's version name.
 */
package com.elsadex.instaxshare;

import analytics.Analytics;
import base.TemplateFilterTarget;
import startup.ContextInitializer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class InstaxShareAppication extends TemplateFilterTarget {

    /**
     * Set in onCreate, so getInstance returns null until then.
     */
    private static InstaxShareAppication instance;
    private static Context appContext;
    private static boolean isFirstRun;

    public static InstaxShareAppication getInstance() {
        return instance;
    }

    public static boolean isFirstRun() {
        return isFirstRun;
    }

    public static void setFirstRun(boolean firstRun) {
        isFirstRun = firstRun;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        ContextInitializer.attach(this);

    }

    private boolean m_bArmed = false;

    public boolean isArmed() {
        return m_bArmed;
    }

    /**
     * The first call after a reset always arms the flag, whatever the argument; once armed, true
     * disarms it and false leaves it armed.
     */
    public void updateArmed(boolean bArmed) {
        if(!m_bArmed) {
            m_bArmed = true;
            return;
        }
        if(bArmed) {
            m_bArmed = false;
            return;
        }
    }


    @Override
    public void onCreate() {

        // call for super
        super.onCreate();

        m_bArmed = false;
        isFirstRun = false;

        appContext = this;
        instance = this;

        // initializes analytics
        PackageInfo pInfo = null;
        PackageManager manager = getPackageManager();
        try {
            pInfo = manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            boolean bBeta = false;
            // A version name containing "L" turns on the beta flag; any other version name turns
            // it off.
            if (pInfo.versionName.contains("L")) {
                bBeta = true;
            }
            Analytics.initialize(getApplicationContext(), bBeta);
        } catch (PackageManager.NameNotFoundException e) {
            Analytics.initialize(getApplicationContext(), false);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        m_bArmed = false;
        isFirstRun = false;
    }
}
