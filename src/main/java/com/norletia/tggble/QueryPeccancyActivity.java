/*
 * Collects a vehicle's type, plate number, engine number and frame number and opens
 * QueryResultActivity to look up violations for it. The type is chosen from a fixed list of four
 * code/name pairs in a popup list under the selector view. The last successful entries are saved
 * through SPUtils and reloaded when the screen opens. Before launching, the plate is checked
 * against a regular expression and the other two fields must be non-empty.
 */
package com.norletia.tggble;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.norletia.tggble.base.BaseOneActivity;
import com.norletia.tggble.model.CarTypeBean;
import com.norletia.tggble.utils.AnimUtils;
import com.norletia.tggble.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 车辆违章查询
 */


public class QueryPeccancyActivity extends BaseOneActivity implements View.OnClickListener {

    private TextView tv_back, tv_select_type, tv_query;
    //车类型，车牌，发动机号，车架号
    private String carType = "02",car_no,engine_no,class_no;
    private String carTypeName = "小型车";
    private EditText et_car_no, et_class_no, et_engine_no;
    private PopupWindow popupWindow;
    /**
     * Holds the fixed list built in initData; CarTypeAdapter reads it and each row click copies
     * its code and name into carType and carTypeName.
     */
    private List<CarTypeBean> datas = new ArrayList<>();

    @Override
    protected void initView(Bundle savedInstanceState) {
        // initLayout must run first because getSaveData writes the restored values into the views
        // it finds.
        initLayout();
        initListener();
        initData();
        getSaveData();
    }

    /**
     * Nothing is restored unless a car type was saved, and saveCurrentData only runs after a query
     * passes validation, so a stored type means all four values were stored together.
     */
    private void getSaveData() {
        String ctype = (String) SPUtils.get(QueryPeccancyActivity.this, "cartype", "");
        if (TextUtils.isEmpty(ctype)) {
            return;
        }
        carType = (String) SPUtils.get(QueryPeccancyActivity.this, "cartype", "");
        carTypeName = (String) SPUtils.get(QueryPeccancyActivity.this, "cartype_name", "小型车");
        car_no = (String) SPUtils.get(QueryPeccancyActivity.this, "car_no", "");
        engine_no = (String) SPUtils.get(QueryPeccancyActivity.this, "engine_no", "");
        class_no = (String) SPUtils.get(QueryPeccancyActivity.this, "class_no", "");
        tv_select_type.setText(carTypeName);
        // Empty stored strings are skipped so the fields keep their layout defaults.
        if (!TextUtils.isEmpty(car_no)) {
            et_car_no.setText(car_no);
        }
        if (!TextUtils.isEmpty(engine_no)) {
            et_engine_no.setText(engine_no);
        }
        if (!TextUtils.isEmpty(class_no)) {
            et_class_no.setText(class_no);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_query_peccancy;
    }

    /**
     * Clearing first keeps the list at exactly four entries even if this runs again; each code is
     * the value later sent as cartype.
     */
    private void initData() {
        datas.clear();
        datas.add(new CarTypeBean("02", "小型车"));
        datas.add(new CarTypeBean("01", "大型车"));
        datas.add(new CarTypeBean("52", "新能源小型车"));
        datas.add(new CarTypeBean("51", "新能源大型车"));
    }

    private void initListener() {
        tv_back.setOnClickListener(this);
        tv_select_type.setOnClickListener(this);
        tv_query.setOnClickListener(this);
    }

    private void initLayout() {
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_select_type = (TextView) findViewById(R.id.tv_select_type);
        tv_query = (TextView) findViewById(R.id.tv_query);
        et_class_no = (EditText) findViewById(R.id.et_class_no);
        et_engine_no = (EditText) findViewById(R.id.et_engine_no);
        et_car_no = (EditText) findViewById(R.id.et_car_no);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_select_type:
                //选择车牌类型
                showBottomDialog(v);
                break;
            case R.id.tv_query:
                doQuery();
                break;
        }
    }

    /**
     * Inflates a fresh popup on every tap and keeps it in popupWindow so the adapter's row click
     * can dismiss it.
     */
    private void showBottomDialog(View v) {
        //弹出车辆类型选择列表
        View popupView = View.inflate(this, R.layout.cartype_layout, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        ListView lv_data = (ListView) popupView.findViewById(R.id.lv_data);
        lv_data.setAdapter(new CarTypeAdapter());
        popupWindow.showAsDropDown(v);//在v的下方显示
    }

    /**
     * Reads and trims all three inputs into the fields, then checks them in order: plate, engine
     * number, then frame number. The first failure shakes that field, shows a toast and stops, so
     * later fields are not checked.
     */
    private void doQuery() {
        car_no = et_car_no.getText().toString().trim();
        engine_no = et_engine_no.getText().toString().trim();
        class_no = et_class_no.getText().toString().trim();
        if (TextUtils.isEmpty(car_no) || !isCarnumberNO(car_no)) {
            //文本框背景提示
            AnimUtils.sharkEditText(this, et_car_no);
            Toast.makeText(QueryPeccancyActivity.this, "请输入正确的车牌号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(engine_no)) {
            AnimUtils.sharkEditText(this, et_engine_no);
            Toast.makeText(QueryPeccancyActivity.this, "请输入发动机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(class_no)) {
            AnimUtils.sharkEditText(this, et_class_no);
            Toast.makeText(QueryPeccancyActivity.this, "请输入车架号", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, QueryResultActivity.class);
        // The values are saved before the result screen opens, so they are reloaded next time even
        // if the query itself fails.
        saveCurrentData(carType, car_no, engine_no, class_no);
        // These extra keys must match the ones QueryResultActivity reads with getStringExtra.
        intent.putExtra("cartype", carType);
        intent.putExtra("car_no", car_no);
        intent.putExtra("engine_no", engine_no);
        intent.putExtra("class_no", class_no);

        startActivity(intent);

    }

    /**
     * The car type comes in as a parameter but its display name is read from the field, so both
     * reflect the last popup selection or the restored state.
     */
    private void saveCurrentData(String carType, String car_no, String engine_no, String class_no) {
        SPUtils.put(QueryPeccancyActivity.this, "cartype", carType);
        SPUtils.put(QueryPeccancyActivity.this, "cartype_name", carTypeName);
        SPUtils.put(QueryPeccancyActivity.this, "car_no", car_no);
        SPUtils.put(QueryPeccancyActivity.this, "engine_no", engine_no);
        SPUtils.put(QueryPeccancyActivity.this, "class_no", class_no);
    }


    /**
     * Shows the display name of each entry in datas; tapping a row is what changes the selected
     * type.
     */
    class CarTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = View.inflate(QueryPeccancyActivity.this, R.layout.item_cartype_layout, null);
            TextView tv_log = (TextView) v.findViewById(R.id.tv_log);
            tv_log.setText(datas.get(position).getType());
            tv_log.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Updates the code, the name and the label together, so the saved pair and the
                    // shown text never diverge.
                    carType = datas.get(position).getNo();
                    carTypeName = datas.get(position).getType();
                    tv_select_type.setText(datas.get(position).getType());
                    popupWindow.dismiss();
                }
            });
            return v;
        }
    }


    /**
     * 校验车牌号是否合法
     */
    public static boolean isCarnumberNO(String carnumber) {
        // Null or empty input returns false before the regex is applied.
        if (TextUtils.isEmpty(carnumber)) {
            return false;
        }
        String carnumRegex = "([京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领A-Z]{1}[A-Z]{1}(([0-9]{5}[DF])|([DF]([A-HJ-NP-Z0-9])[0-9]{4})))|" +
                "([京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领A-Z]{1}[A-Z]{1}[A-HJ-NP-Z0-9]{4}[A-HJ-NP-Z0-9挂学警港澳]{1})";
        // matches requires the whole string to fit, so extra characters or lowercase letters make
        // the check fail.
        return carnumber.matches(carnumRegex);
    }
}
