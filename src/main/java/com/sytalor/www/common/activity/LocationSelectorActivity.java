/*
 * Lets the user pick a province and then one of its cities, and returns both names to the calling
 * screen. onCreate loads the location list from a JSON asset on a background thread, then builds
 * the province list on the main thread. Choosing a province rebuilds the city list for it and
 * selects its first city. The province adapter must be created only after the data has loaded, and
 * the city adapter only after a province is selected, because each adapter sizes its checked-state
 * array when it is built. The right action-bar button returns the current pair.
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
import com.sytalor.www.R;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LocationSelectorActivity extends BaseActivity implements TrbActionBarView.Callback {

    /**
     * Extra keys under which onRightBtnClick returns the chosen province and city names.
     */
    public static final String PROVINCE = "PROVINCE";
    public static final String CITY = "CITY";

    private RecyclerView provinceListView;
    private RecyclerView cityListView;
    /**
     * Comes from the caller's "RESULT_CODE" extra (0 if absent) and is passed back unchanged to
     * setResult.
     */
    private int resultCode;

    /**
     * Starts empty and is replaced once by the loader thread; ProvinceAdapter fixes its
     * checkedArray length from this array when it is constructed.
     */
    private Province[] provincesResource = new Province[0];
    /**
     * Together with selectedCity this is the current choice; both must be set and have non-null
     * names before a result can be returned.
     */
    private Province selectedProvince;
    private Province.City selectedCity;

    private ProvinceAdapter provinceAdapter;
    private CityAdapter cityAdapter;

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        provinceListView = findViewById(R.id.province_RecyclerView_LocationSelectorActivity);
        cityListView = findViewById(R.id.city_RecyclerView_LocationSelectorActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            resultCode = intent.getIntExtra("RESULT_CODE", 0);
        }

        //耗时操作，需要在子线程进行
        new Thread(new LoadProvinceResource()).start();
    }

    @Override
    public void onLeftBtnClick() {
        finish();
    }

    @Override
    public void onRightBtnClick() {
        // This also catches a tap before the asset has loaded, or after loading failed; the screen
        // then stays open and returns nothing.
        if (selectedProvince == null || selectedProvince.name == null || selectedCity == null || selectedCity.name == null) {
            TrbToast.show(getString(R.string.pls_select_location));
            return;
        }

        Intent intent = new Intent();
        intent.setAction(TAG);
        intent.putExtra(PROVINCE, selectedProvince.name);
        intent.putExtra(CITY, selectedCity.name);
        // The caller gets its own resultCode here rather than RESULT_OK, so it must match on the
        // value it passed in.
        setResult(resultCode, intent);
        finish();
    }

    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_location_selector;
    }

    private void initProvinceListView() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        provinceListView.setLayoutManager(manager);
        // Built here, after provincesResource is filled, because checkedArray takes its length at
        // construction.
        provinceAdapter = new ProvinceAdapter();
        provinceListView.setAdapter(provinceAdapter);

        // Selects the first province by default, which in turn builds that province's city list
        // and selects its first city.
        onProvinceCheckChanged(0);
    }

    private void initCityListView() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        cityListView.setLayoutManager(manager);
        // A fresh adapter is made on every province change so its checkedArray length equals the
        // new province's city count.
        cityAdapter = new CityAdapter();
        cityListView.setAdapter(cityAdapter);

        onCityCheckChanged(0);
    }

    /**
     * 当省份改变时
     * 1、应改变 provinceAdapter 中的 checkedArray 数据，并通知数据集改变
     * 2、应初始化这个省份对应的城市列表 recylclerview，并进行城市选择和对应的单击事件
     */
    private void onProvinceCheckChanged(int position) {
        // Cleared first so the previous province's city is never kept alongside a new province.
        selectedCity = null;

        this.selectedProvince = provincesResource[position];
        Log.d(TAG, "onProvinceCheckChanged: " + selectedProvince.name);
        int i = 0;
        // The index i++ is evaluated before the right side, so i - 1 names the slot being written;
        // with position 2, slot 2 is written while i becomes 3, and 3 - 1 == 2 gives true, while
        // every other slot gets false.
        for (boolean notUse : provinceAdapter.checkedArray) {
            provinceAdapter.checkedArray[i++] = i - 1 == position;
        }
        // Rebinding every row makes each checkbox's checked state, and so its red or black text,
        // follow checkedArray.
        provinceAdapter.notifyDataSetChanged();
        //必须在 selectedProvince 赋值之后调用，因为要根据数据源的长度来分配 adapter 的 checkedArray 的长度
        initCityListView();

    }

    /**
     * 当城市改变时
     * 1、应当改变 cityAdapter 中的 checkedArray，并通知数据集改变
     */
    private void onCityCheckChanged(int position) {
        // Needs selectedProvince set and cityAdapter already rebuilt for it;
        // onProvinceCheckChanged reaches this through initCityListView in that order.
        this.selectedCity = selectedProvince.city[position];
        Log.d(TAG, "onCityCheckChanged: " + selectedCity.name);

        int i = 0;
        // Same single-selection loop as for provinces: only the slot at position ends up true.
        for (boolean unUse : cityAdapter.checkedArray) {
            cityAdapter.checkedArray[i++] = i - 1 == position;
        }
        cityAdapter.notifyDataSetChanged();
    }

    private class LoadProvinceResource implements Runnable {

        /**
         * Shadows the activity's TAG, so load errors are logged under "LoadProvinceResource".
         */
        private final String TAG = getClass().getSimpleName();

        @Override
        public void run() {
            // The asset is read as a UTF-8 JSON array of provinces, each with a name and a city
            // array; try-with-resources closes the stream.
            try (InputStream stream = getAssets().open("json/location.json")) {
                provincesResource = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Province[].class);
                // Views and adapters may only be touched on the main thread, so list setup is
                // posted there once parsing succeeds.
                runOnUiThread(() -> initProvinceListView());
            } catch (Exception e) {
                // On any failure the lists are never set up and both selections stay null, so the
                // confirm button only shows the toast.
                Log.e(TAG, "call: ", e);
            }
        }
    }

    private class ProvinceAdapter extends RecyclerView.Adapter<ProvinceAdapter.InnerViewHolder> {

        private LayoutInflater inflater = LayoutInflater.from(LocationSelectorActivity.this);
        //默认长度为 0。若要修改，则请去修改 Province[] provincesResource 对象
        private boolean[] checkedArray = new boolean[provincesResource.length];

        @NonNull
        @Override
        public InnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_location_selector, parent, false);
            return new InnerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull InnerViewHolder holder, int position) {
            holder.checkBox.setText(provincesResource[position].name);
            holder.checkBox.setChecked(checkedArray[position]);
            // Stored so the button listener knows which row it belongs to; it is overwritten each
            // time the holder is reused for another row.
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return provincesResource.length;
        }

        private class InnerViewHolder extends RecyclerView.ViewHolder {

            private CheckBox checkBox;
            private int position;

            InnerViewHolder(@NonNull View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkBox_ItemLocationSelector);
                Button btn = itemView.findViewById(R.id.button_ItemLocationSelector);

                // Only recolors the text; the selection itself changes through the row's button
                // and checkedArray.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    buttonView.setTextColor(isChecked ? Color.RED : Color.BLACK);
                });

                btn.setOnClickListener(v -> {
                    // Tapping the province that is already selected does nothing, so the current
                    // city choice is kept.
                    if (checkedArray[position]) {
                        return;
                    }

                    runOnUiThread(() -> onProvinceCheckChanged(position));
                });
            }
        }
    }

    private class CityAdapter extends RecyclerView.Adapter<CityAdapter.InnerViewHolder> {

        private LayoutInflater inflater = LayoutInflater.from(LocationSelectorActivity.this);
        //若要修改长度，则请去修改 Province.City[] city 对象
        private boolean[] checkedArray = new boolean[selectedProvince.city.length];

        @NonNull
        @Override
        public InnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_location_selector, parent, false);
            return new InnerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull InnerViewHolder holder, int position) {
            // Rows are bound only while a province is selected; otherwise the holder keeps
            // whatever it showed before.
            if (selectedProvince != null){
                holder.checkBox.setText(selectedProvince.city[position].name);
                holder.checkBox.setChecked(checkedArray[position]);
                holder.position = position;
            }
        }

        @Override
        public int getItemCount() {
            // Reports no rows until a province has been selected.
            return selectedProvince == null ? 0 : selectedProvince.city.length;
        }

        private class InnerViewHolder extends RecyclerView.ViewHolder {

            private CheckBox checkBox;
            private int position;

            InnerViewHolder(@NonNull View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkBox_ItemLocationSelector);
                Button btn = itemView.findViewById(R.id.button_ItemLocationSelector);

                //设置checkBoxTextColor, isChecked为真(也就是已选择)时红色否则黑色
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    buttonView.setTextColor(isChecked ? Color.RED : Color.BLACK);
                });

                btn.setOnClickListener(v -> {
                    //单击的是被选中的城市，为了减少无用处理，直接 return
                    if (checkedArray[position]) {
                        return;
                    }

                    //在主线程进行处理
                    runOnUiThread(() -> onCityCheckChanged(position));
                });

            }

        }

    }

    /**
     * Gson fills these fields by name, so the JSON keys must be "name" and "city".
     */
    public static class Province {
        public City[] city;
        public String name;

        public static class City {
            public String name;
        }
    }
}
