/*
 * Creates the Firebase Analytics instance after the container's own Application setup and keeps it
 * in a static field that code outside any activity can reach.
 */
package com.hp.marykay;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.hp.eos.android.CAPApplication;

/**
 * The app's Application: the container's CAPApplication, plus the analytics instance the GTM
 * service reports through.
 */
public class MaryKayApplication extends CAPApplication {

    /**
     * Null until onCreate has run.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
