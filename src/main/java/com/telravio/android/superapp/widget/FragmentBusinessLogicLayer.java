/*
 * Base class for logic attached to a BaseFragment. The fragment calls these empty hooks as its own
 * lifecycle runs, and a subclass overrides the ones it needs. An instance can hold the registry
 * map it lives in, so freeSelf can remove it under its class name. Unlike the activity layer, the
 * hooks are public and include view callbacks such as onCreateView and onDestroyView.
 */
package com.telravio.android.superapp.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

public class FragmentBusinessLogicLayer {
    public final String TAG = this.getClass().getSimpleName();

    /**
     * 默认当前持有实例
     */
    private HashMap<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerHashMap;

    /**
     * Returns this for chaining; freeSelf removes from whichever map was given, using the same
     * class-name key that BaseFragment.addBusinessLogicLayer registers under.
     */
    public final FragmentBusinessLogicLayer setFragmentBusinessLogicLayerHashMap(HashMap<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerHashMap) {
        synchronized (this) {
            this.fragmentBusinessLogicLayerHashMap = fragmentBusinessLogicLayerHashMap;
            return this;
        }
    }

    /**
     * BusinessLogicLayer释放自己
     */
    public final void freeSelf() {
        // Dropping the reference makes repeated calls do nothing, and nothing happens if no map
        // was set.
        synchronized (this) {
            if (this.fragmentBusinessLogicLayerHashMap != null) {
                this.fragmentBusinessLogicLayerHashMap.remove(this.getClass().getName());
                this.fragmentBusinessLogicLayerHashMap = null;
            }
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    /**
     * Called alongside the fragment's onCreateView but cannot return a view. When the fragment has
     * a nonzero layout id, this runs only on the first inflation.
     */
    public void onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    }

    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

}
