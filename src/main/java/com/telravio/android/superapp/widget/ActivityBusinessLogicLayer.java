/*
 * Base class for logic that BaseActivity forwards its lifecycle calls to. Each callback here is an
 * empty hook that a subclass overrides as needed. An instance can hold the registry map it is
 * stored in, keyed by class name, so that freeSelf can take it out and later callbacks no longer
 * reach it.
 */
package com.telravio.android.superapp.widget;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class ActivityBusinessLogicLayer {
    public final String TAG = this.getClass().getSimpleName();

    /**
     * 默认当前持有实例
     */
    private HashMap<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerHashMap;

    /**
     * Returns this so the call can be chained. freeSelf removes an entry from whatever map is
     * passed here, under this layer's class name, which is the same key
     * BaseActivity.addBusinessLogicLayer registers under.
     */
    public final ActivityBusinessLogicLayer setActivityBusinessLogicLayerHashMap(HashMap<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerHashMap) {
        synchronized (this) {
            this.activityBusinessLogicLayerHashMap = activityBusinessLogicLayerHashMap;
            return this;
        }
    }

    /**
     * BusinessLogicLayer释放自己
     */
    public final void freeSelf() {
        // Clearing the reference after the removal makes a second call do nothing; if the setter
        // was never called, this does nothing either.
        synchronized (this) {
            if (this.activityBusinessLogicLayerHashMap != null) {
                this.activityBusinessLogicLayerHashMap.remove(this.getClass().getName());
                this.activityBusinessLogicLayerHashMap = null;
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
    }

    protected void onStart() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    protected void onDestroy() {
    }

    protected void onNewIntent(Intent intent) {
    }

    protected void onRestart() {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    public void onBackPressed() {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void finish() {
    }
}
