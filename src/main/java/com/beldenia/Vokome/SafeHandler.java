/*
 * Handler that holds an Activity through a WeakReference, so the handler alone does not keep that
 * Activity from being collected.
 */
package com.beldenia.Vokome;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;

public class SafeHandler extends Handler {
    WeakReference<Activity> activity;

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }
}
