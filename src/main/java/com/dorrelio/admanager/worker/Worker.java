/*
 * WorkerManager calls these hooks only after its own onCreate has run. The exception is
 * onBackPressed, which it asks of each worker in registration order until one returns true.
 */
package com.dorrelio.admanager.worker;

import android.app.Activity;

/**
 * Receives the activity lifecycle through WorkerManager. Every hook does nothing by default;
 * subclasses override the ones they need.
 */
public abstract class Worker {

    public void onActivityCreate(Activity activity) {
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    public void onActivityStop(Activity activity) {
    }

    public void onActivityDestroy(Activity activity) {
    }

    /**
     * Returns true when the worker takes the back press.
     */
    public boolean onBackPressed(Activity activity) {
        // false passes the press on to the next registered worker.
        return false;
    }
}
