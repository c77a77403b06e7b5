/*
 * Lets the user pick a three-level goods classification and returns the chosen names to the
 * caller. A worker thread parses a JSON asset with Gson into goodsClass0Array, then builds the top
 * list on the UI thread. Choosing a row at any level records the selection, marks it checked, and
 * rebuilds the next level's adapter from that selection. The next level then auto-selects its
 * first entry, so lower levels always reset. The right action-bar button returns the three names
 * with the caller's result code; the left one just finishes.
 */
package com.sytalor.www.common.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sytalor.www.R;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class GoodsClassificationSelectorActivity extends BaseActivity implements TrbActionBarView.Callback {

    /**
     * Extra keys under which the chosen level-0, level-1 and level-2 names are returned in the
     * result intent.
     */
    public static final String CLASS_0 = "CLASS_0";
    public static final String CLASS_1 = "CLASS_1";
    public static final String CLASS_2 = "CLASS_2";

    /**
     * Comes from the caller's RESULT_CODE extra. If that extra is absent it stays 0, the same
     * value as Activity.RESULT_CANCELED.
     */
    private int resultCode;

    private RecyclerView class0View, class1View, class2View;
    private Class0Adapter class0Adapter;
    private Class1Adapter class1Adapter;
    private Class2Adapter class2Adapter;
    /**
     * Stays null until the loader thread finishes. Class0Adapter and onClass0CheckChanged read it,
     * so they must only run after loading.
     */
    private GoodsClass0[] goodsClass0Array;

    /**
     * Current selection at each level. Each is replaced whenever its own level or a higher level
     * changes.
     */
    private GoodsClass0 selectedClass0;
    private GoodsClass1 selectedClass1;
    private String selectedClass2;

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        class0View = findViewById(R.id.class0_RecyclerView_LocationSelectorActivity);
        class1View = findViewById(R.id.class1_RecyclerView_LocationSelectorActivity);
        class2View = findViewById(R.id.class2_RecyclerView_LocationSelectorActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null){
            resultCode = intent.getIntExtra("RESULT_CODE", 0);
        }

        // Parsing runs off the UI thread. If it fails, no list is built, the selections stay null,
        // and confirming only shows a toast.
        new Thread(new LoadGoodsClassificationResource()).start();
    }

    @Override
    public void onLeftBtnClick() {
        finish();
    }

    @Override
    public void onRightBtnClick() {
        // All three levels must hold a named selection before a result can be returned.
        if (selectedClass0 == null || selectedClass0.name == null ||
            selectedClass1 == null || selectedClass1.name == null ||
            selectedClass2 == null){
            TrbToast.show(getString(R.string.pls_select_goods_classification));
            return;
        }

        Intent intent = new Intent();
        intent.setAction(TAG);
        intent.putExtra(CLASS_0, selectedClass0.name);
        intent.putExtra(CLASS_1, selectedClass1.name);
        intent.putExtra(CLASS_2, selectedClass2);
        // The caller's own result code is sent back with the intent.
        setResult(resultCode, intent);
        finish();
    }

    private void initClass0View(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        class0View.setLayoutManager(linearLayoutManager);
        class0Adapter = new Class0Adapter();
        class0View.setAdapter(class0Adapter);

        // Selecting index 0 starts the cascade. For example, if the JSON has two top entries, the
        // first is chosen, its first level-1 child is chosen, and then that child's first level-2
        // string. An empty array at any level makes the index-0 access throw.
        onClass0CheckChanged(0);
    }

    private void onClass0CheckChanged(int position){
        selectedClass0 = null;
        selectedClass0 = goodsClass0Array[position];
        Log.d(TAG, "onClass0CheckChanged: " + selectedClass0.name);

        // Exactly one flag ends up true, the one at position, so only that row is shown checked
        // after the refresh.
        for (int i = 0; i < class0Adapter.checkedArray.length; i++) {
            class0Adapter.checkedArray[i] = i == position;
        }

        class0Adapter.notifyDataSetChanged();
        // A new level-1 adapter is created on every change, so its checkedArray is sized for the
        // newly selected level-0 entry.
        initClass1View();
    }

    private void initClass1View(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        class1View.setLayoutManager(linearLayoutManager);
        class1Adapter = new Class1Adapter();
        class1View.setAdapter(class1Adapter);

        onClass1CheckChanged(0);
    }

    private void onClass1CheckChanged(int position){
        selectedClass1 = null;
        // Reads from the level-0 entry chosen most recently, so a level-1 position always refers
        // to that entry's children.
        selectedClass1 = selectedClass0.goodsClass1Array[position];
        Log.d(TAG, "onClass1CheckChanged: " + selectedClass1.name);

        for (int i = 0; i < class1Adapter.checkedArray.length; i++) {
            class1Adapter.checkedArray[i] = i == position;
        }

        class1Adapter.notifyDataSetChanged();
        initClass2View();
    }

    private void initClass2View(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        class2View.setLayoutManager(linearLayoutManager);
        class2Adapter = new Class2Adapter();
        class2View.setAdapter(class2Adapter);

        onClass2CheckChanged(0);
    }

    private void onClass2CheckChanged(int position){
        selectedClass2 = null;
        selectedClass2 = selectedClass1.goodsClass2Array[position];
        Log.d(TAG, "onClass2CheckChanged: " + selectedClass2);

        // The loop bound is goodsClass2Array's length, which matches checkedArray because
        // Class2Adapter sized it from the same selectedClass1.
        for (int i = 0; i < selectedClass1.goodsClass2Array.length; i++) {
            class2Adapter.checkedArray[i] = i == position;
        }

        class2Adapter.notifyDataSetChanged();
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_goods_classification_selector;
    }

    /**
     * Gson maps "classification_0" to the display name and "classification_1_array" to the child
     * level.
     */
    private static class GoodsClass0{

        @SerializedName("classification_0")
        public String name;

        @SerializedName("classification_1_array")
        public GoodsClass1[] goodsClass1Array;
    }

    /**
     * One level-1 entry: its name and the plain strings that make up level 2.
     */
    public static class GoodsClass1{

        @SerializedName("classification_1")
        public String name;

        @SerializedName("classification_2_array")
        public String[] goodsClass2Array;
    }

    private class Class0Adapter extends RecyclerView.Adapter<Class0Adapter.InnerViewHolder>{

        private LayoutInflater inflater = LayoutInflater.from(GoodsClassificationSelectorActivity.this);
        /**
         * Sized once at construction, so this adapter can only be created after goodsClass0Array
         * has been loaded.
         */
        private boolean[] checkedArray = new boolean[goodsClass0Array.length];

        @NonNull
        @Override
        public InnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_location_selector, parent, false);
            return new InnerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull InnerViewHolder holder, int position) {
            holder.checkBox.setText(goodsClass0Array[position].name);
            holder.checkBox.setChecked(checkedArray[position]);
            // Updated on every bind, so when the view is recycled the click handler uses the row
            // index currently shown.
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return goodsClass0Array.length;
        }

        private class InnerViewHolder extends RecyclerView.ViewHolder{
            private CheckBox checkBox;
            private int position;

            InnerViewHolder(@NonNull View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkBox_ItemLocationSelector);
                Button button = itemView.findViewById(R.id.button_ItemLocationSelector);

                // A checked row's text turns red and an unchecked one black, following setChecked
                // in onBindViewHolder.
                checkBox.setOnCheckedChangeListener((b, isChecked) -> {
                    b.setTextColor(isChecked ? Color.RED : Color.BLACK);
                });

                button.setOnClickListener(v -> {
                    // Tapping the row that is already checked does nothing, so the lower levels
                    // keep their selections. This call is already on the UI thread, so
                    // runOnUiThread runs the change immediately.
                    if (!checkedArray[position]){
                        runOnUiThread(() -> onClass0CheckChanged(position));
                    }
                });
            }
        }
    }

    private class Class1Adapter extends RecyclerView.Adapter<Class1Adapter.InnerViewHolder>{

        private LayoutInflater inflater = LayoutInflater.from(GoodsClassificationSelectorActivity.this);
        /**
         * Sized from the level-0 entry selected when this adapter is built; a later level-0 change
         * builds a new adapter.
         */
        private boolean[] checkedArray = new boolean[selectedClass0.goodsClass1Array.length];

        @NonNull
        @Override
        public InnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_location_selector, parent, false);
            return new InnerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull InnerViewHolder holder, int position) {
            holder.checkBox.setText(selectedClass0.goodsClass1Array[position].name);
            holder.checkBox.setChecked(checkedArray[position]);
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return selectedClass0.goodsClass1Array.length;
        }

        private class InnerViewHolder extends RecyclerView.ViewHolder{
            private CheckBox checkBox;
            private int position;

            InnerViewHolder(@NonNull View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkBox_ItemLocationSelector);
                Button button = itemView.findViewById(R.id.button_ItemLocationSelector);

                checkBox.setOnCheckedChangeListener((b, isChecked) -> {
                    b.setTextColor(isChecked ? Color.RED : Color.BLACK);
                });

                button.setOnClickListener(v -> {
                    if (!checkedArray[position]){
                        runOnUiThread(() -> onClass1CheckChanged(position));
                    }
                });
            }
        }
    }

    private class Class2Adapter extends RecyclerView.Adapter<Class2Adapter.InnerViewHolder>{

        private LayoutInflater inflater = LayoutInflater.from(GoodsClassificationSelectorActivity.this);
        /**
         * Sized from the level-1 entry selected when this adapter is built, matching what
         * getItemCount reports.
         */
        private boolean[] checkedArray = new boolean[selectedClass1.goodsClass2Array.length];

        @NonNull
        @Override
        public InnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_location_selector, parent, false);
            return new InnerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull InnerViewHolder holder, int position) {
            holder.checkBox.setText(selectedClass1.goodsClass2Array[position]);
            holder.checkBox.setChecked(checkedArray[position]);
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return selectedClass1.goodsClass2Array.length;
        }

        private class InnerViewHolder extends RecyclerView.ViewHolder{
            private CheckBox checkBox;
            private int position;

            InnerViewHolder(@NonNull View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkBox_ItemLocationSelector);
                Button button = itemView.findViewById(R.id.button_ItemLocationSelector);

                checkBox.setOnCheckedChangeListener((b, isChecked) -> {
                    b.setTextColor(isChecked ? Color.RED : Color.BLACK);
                });

                button.setOnClickListener(v -> {
                    if (!checkedArray[position]){
                        runOnUiThread(() -> onClass2CheckChanged(position));
                    }
                });
            }
        }
    }

    private class LoadGoodsClassificationResource implements Runnable{

        private final String TAG = getClass().getSimpleName();

        @Override
        public void run() {
            // The stream is closed by try-with-resources whether parsing succeeds or fails.
            try (InputStream inputStream = getAssets().open("json/goods_classification.json")) {
                Gson gson = new Gson();
                // Expects a top-level JSON array. An empty asset makes fromJson return null, and
                // the loop below then throws into the catch.
                goodsClass0Array = gson.fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8),
                        GoodsClass0[].class);
                for (GoodsClass0 s : goodsClass0Array) {
                    Log.v(TAG, "run: " + s.name);
                }
                // Views may only be touched on the main thread, so building the lists is posted
                // there after parsing.
                runOnUiThread(() -> initClass0View());

            } catch(Exception e) {
                // Any failure, including malformed JSON, is only logged, and the selector stays
                // empty.
                Log.e(TAG, "call: ", e);
            }
        }
    }
}
