/*
 * An activity base class that passes each lifecycle callback on to registered
 * ActivityBusinessLogicLayer objects and records the latest callback as an ActivityState. Each
 * forwarding override first stores the state (onActivityResult excepted), then calls every layer
 * in registration order, then calls the framework method, so layers see a callback before
 * AppCompatActivity handles it. onCreate also sets the content view from onBindContentViewID, runs
 * onBindViews and paints a white status bar. Subclasses register layers with
 * addBusinessLogicLayer; a layer added after a callback has run does not receive that callback.
 */
package com.telravio.android.superapp.widget;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {
    public final String TAG = this.getClass().getSimpleName();

    /** 默认当前持有实例 */
    protected final HashMap<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerHashMap = new LinkedHashMap<>();

    public BaseActivity() {
        super();
    }

    public BaseActivity(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layers run before super.onCreate and before the content view is set, so a layer's
        // onCreate cannot reach this activity's views yet.
        this.setActivityState(ActivityState.OnCreate);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onCreate(savedInstanceState);
        }
        super.onCreate(savedInstanceState);

        // 初始化视图; a subclass that passed its layout to the constructor has it set already
        if (onBindContentViewID() != 0) setContentView(onBindContentViewID());

        // Runs after any content view is in place, so subclasses can look up views here; it runs
        // after the layers' onCreate, not before it.
        this.onBindViews(savedInstanceState);

        // 设置状态栏白色背景色
        this.setNotificationBar(Color.WHITE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Recorded as its own state, so getActivityState reports OnNewIntent until the next
        // tracked callback overwrites it.
        this.setActivityState(ActivityState.OnNewIntent);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onNewIntent(intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        this.setActivityState(ActivityState.OnRestart);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onRestart();
        }
        super.onRestart();
    }

    @Override
    protected void onStart() {
        this.setActivityState(ActivityState.OnStart);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onStart();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        this.setActivityState(ActivityState.OnResume);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        this.setActivityState(ActivityState.OnPause);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        this.setActivityState(ActivityState.OnStop);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.setActivityState(ActivityState.OnDestroy);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onDestroy();
        }
        super.onDestroy();
    }

    /**
     * No ActivityState is stored here, so getActivityState keeps reporting whichever callback ran
     * before the result arrived.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        this.setActivityState(ActivityState.OnSaveInstanceState);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        this.setActivityState(ActivityState.OnRestoreInstanceState);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onRestoreInstanceState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Layers are told first, but super.onBackPressed always runs afterwards; a layer cannot cancel
     * the default back handling because the hook returns nothing.
     */
    @Override
    public void onBackPressed() {
        this.setActivityState(ActivityState.OnBackPressed);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().onBackPressed();
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Each layer's finish hook runs before super.finish. The state stays OnFinish until a
        // later tracked callback replaces it.
        this.setActivityState(ActivityState.OnFinish);
        // location-ActivityBusinessLogicLayer
        for (Map.Entry<String, ActivityBusinessLogicLayer> activityBusinessLogicLayerEntry : this.activityBusinessLogicLayerHashMap.entrySet()) {
            activityBusinessLogicLayerEntry.getValue().finish();
        }
        super.finish();
    }

    /**
     * Subclasses override this to return the layout passed to setContentView in onCreate; 0 sets
     * none.
     */
    protected int onBindContentViewID() {
        return 0;
    }

    /**
     * 初始化视图
     */
    public void onBindViews(Bundle savedInstanceState) {
    }

    /**
     * A null argument is ignored, and a layer whose class is already registered is dropped so the
     * first one stays; adding two instances of one layer class leaves one entry. This does not
     * call the layer's setActivityBusinessLogicLayerHashMap, so that layer's freeSelf does nothing
     * unless the caller also passes this map to it.
     */
    protected void addBusinessLogicLayer(ActivityBusinessLogicLayer activityBusinessLogicLayer) {
        synchronized (this) {
            if (activityBusinessLogicLayer != null) {
                String className = activityBusinessLogicLayer.getClass().getName();
                if (!this.activityBusinessLogicLayerHashMap.containsKey(className)) {
                    this.activityBusinessLogicLayerHashMap.put(className, activityBusinessLogicLayer);
                }
            }
        }
    }

    /**
     * Null until the first onCreate; after that it holds the last recorded callback.
     */
    private ActivityState activityState;

    /**
     * The lock makes a read from another thread see the value last written by setActivityState.
     */
    public ActivityState getActivityState() {
        synchronized (this) {
            return activityState;
        }
    }

    private void setActivityState(ActivityState activityState) {
        synchronized (this) {
            this.activityState = activityState;
        }
    }

    /**
     * The constants are in declaration order, not lifecycle order (OnRestart is listed after
     * OnStart), so comparing ordinals does not tell which phase came first.
     */
    public enum ActivityState {
        OnCreate, OnStart, OnResume, OnPause, OnStop, OnSaveInstanceState, OnFinish, OnNewIntent, OnRestart, OnRestoreInstanceState, OnBackPressed, OnDestroy
    }

    /**
     * Applies only on API 23 and later; older versions keep their default bar.
     * setSystemUiVisibility replaces all earlier visibility flags with just the light-status-bar
     * flag, which gives dark icons that stay readable on the white bar that onCreate passes in.
     */
    protected void setNotificationBar(@ColorInt int statusBarColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // 允许绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 取消状态栏半透明
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 设置为statusBarColor的颜色背景
            window.setStatusBarColor(statusBarColor);
            // 将状态栏的文字设置为深色
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

}
