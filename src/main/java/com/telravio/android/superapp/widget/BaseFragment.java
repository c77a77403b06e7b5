/*
 * A fragment base class that passes its lifecycle callbacks on to registered
 * FragmentBusinessLogicLayer objects and tracks the latest one as a FragmentState. Each override
 * stores the state (onActivityCreated and onActivityResult excepted), notifies layers in
 * registration order, then calls the Fragment superclass. onCreateView inflates the layout from
 * onBindLayoutViewId once and reuses that view on later calls, running onBindViews and the layers'
 * onCreateView only for that first inflation. findViewById searches the cached view.
 */
package com.telravio.android.superapp.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseFragment extends Fragment {
    public final String TAG = this.getClass().getSimpleName();

    /**
     * 默认当前持有实例
     */
    protected final HashMap<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerHashMap = new LinkedHashMap<>();

    public BaseFragment() {
    }

    public BaseFragment(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    /**
     * Not recorded as a state, so getFragmentState keeps the previous value; layers get this call
     * before Fragment's own handling.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onActivityCreated(savedInstanceState);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Layers see onCreate before super.onCreate does the fragment's own creation work.
        this.setFragmentState(FragmentState.OnCreate);
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onCreate(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cached inflated root, kept across onDestroyView so that a later onCreateView returns the
     * same view instead of inflating again; null until the first inflation with a nonzero layout
     * id.
     */
    private View layoutView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.setFragmentState(FragmentState.OnCreateView);

        // A nonzero id selects the cached-view path. A value of 0 falls back to Fragment's own
        // onCreateView, which inflates the layout id given to the constructor, if any.
        int onBindLayoutViewId = this.onBindLayoutViewId();
        if (onBindLayoutViewId != 0) {
            // On a later onCreateView, for example when the fragment comes back from the back
            // stack, this branch is skipped: the old view is returned with its bound state, and
            // neither onBindViews nor the layers' onCreateView runs again.
            if (layoutView == null) {
                // 只在首次创建时载入布局,之后复用
                layoutView = inflater.inflate(onBindLayoutViewId, container, false);

                // BindViews只会调用一次
                this.onBindViews(savedInstanceState);

                // location-fragmentBusinessLogicLayerHashMap
                for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
                    // Layers are told after onBindViews, so views the subclass bound are ready for
                    // them; their hook returns nothing, so they cannot supply the view.
                    fragmentBusinessLogicLayerEntry.getValue().onCreateView(inflater, container, savedInstanceState);
                }
            }
            return layoutView;
        } else {
            // location-fragmentBusinessLogicLayerHashMap
            for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
                // On this path layers hear every onCreateView, not only the first, and before
                // super inflates anything; onBindViews is never called here, so a subclass that
                // uses a constructor layout has to bind its views elsewhere.
                fragmentBusinessLogicLayerEntry.getValue().onCreateView(inflater, container, savedInstanceState);
            }
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * The framework calls this after onViewCreated, so OnViewStateRestored is stored after
     * OnViewCreated even though the enum lists it first.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        this.setFragmentState(FragmentState.OnViewStateRestored);
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onViewStateRestored(savedInstanceState);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        this.setFragmentState(FragmentState.OnViewCreated);
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onViewCreated(view, savedInstanceState);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        this.setFragmentState(FragmentState.OnStart);
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onStart();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        this.setFragmentState(FragmentState.OnResume);
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        this.setFragmentState(FragmentState.OnPause);
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        this.setFragmentState(FragmentState.OnStop);
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onStop();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        this.setFragmentState(FragmentState.OnSaveInstanceState);
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The cached layoutView is kept, so views held by the subclass stay referenced while this
     * fragment instance lives.
     */
    @Override
    public void onDestroyView() {
        this.setFragmentState(FragmentState.OnDestroyView);
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onDestroyView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.setFragmentState(FragmentState.OnDestroy);
        // location-fragmentBusinessLogicLayerHashMap
        for (Map.Entry<String, FragmentBusinessLogicLayer> fragmentBusinessLogicLayerEntry : this.fragmentBusinessLogicLayerHashMap.entrySet()) {
            fragmentBusinessLogicLayerEntry.getValue().onDestroy();
        }
        super.onDestroy();
    }

    /**
     * The default of 0 makes onCreateView defer to Fragment's implementation; a subclass returns a
     * layout id here to get the inflate-once behaviour and a working findViewById.
     */
    @LayoutRes
    public int onBindLayoutViewId() {
        return 0;
    }

    /**
     * 初始化视图
     */
    public void onBindViews(Bundle savedInstanceState) {
    }

    /**
     * Follows the same rules as the activity version: null is ignored, one layer is kept per class
     * name, and the first registration wins. The layer's map reference is not set here. Layers
     * added after a callback has run miss it, so a layer that needs onCreate has to be added
     * before onCreate runs.
     */
    protected void addBusinessLogicLayer(FragmentBusinessLogicLayer fragmentBusinessLogicLayer) {
        synchronized (this) {
            if (fragmentBusinessLogicLayer != null) {
                String className = fragmentBusinessLogicLayer.getClass().getName();
                if (!this.fragmentBusinessLogicLayerHashMap.containsKey(className)) {
                    this.fragmentBusinessLogicLayerHashMap.put(className, fragmentBusinessLogicLayer);
                }
            }
        }
    }

    /**
     * onViewStateRestored is listed before onViewCreated, unlike the order the framework calls
     * them in, so ordinals do not reflect lifecycle order.
     */
    public enum FragmentState {
        OnCreate, OnCreateView, OnViewStateRestored, OnViewCreated, OnStart, OnResume, OnPause, OnStop, OnSaveInstanceState, OnDestroyView, OnDestroy
    }

    /**
     * Null until onCreate runs; onActivityCreated and onActivityResult never change it.
     */
    private FragmentState fragmentState;

    public FragmentState getFragmentState() {
        synchronized (this) {
            return fragmentState;
        }
    }

    private void setFragmentState(FragmentState fragmentState) {
        synchronized (this) {
            this.fragmentState = fragmentState;
        }
    }

    /**
     * Searches only layoutView. That view exists only after onCreateView has run with a nonzero
     * onBindLayoutViewId. A wrong T fails at the caller's assignment.
     */
    protected <T extends View> T findViewById(@IdRes int id) {
        return layoutView.findViewById(id);
    }
}
