/*
 * Shows the violation lookup for the vehicle passed in by QueryPeccancyActivity. The four extras
 * are read and handed to QueryPeccancyAPI, whose listener shows a progress dialog while the query
 * runs. On the result, either the list or a message view is shown. A status code of 0 with records
 * fills the list through an adapter built around the returned bean. Any other outcome shows text
 * in tv_nothing instead.
 */
package com.norletia.tggble;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norletia.tggble.base.BaseOneActivity;
import com.norletia.tggble.model.CarPeccancyBean;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.api.QueryPeccancyAPI;

public class QueryResultActivity extends BaseOneActivity {
    private TextView tv_back, tv_title, tv_nothing;
    private ListView lv_result;

    @Override
    protected void initView(Bundle savedInstanceState) {
        tv_nothing = (TextView) findViewById(R.id.tv_nothing);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        lv_result = (ListView) findViewById(R.id.lv_result);
        // Both the list and the message start hidden, so neither shows until the listener picks
        // one.
        lv_result.setVisibility(View.GONE);
        tv_nothing.setVisibility(View.GONE);
        initData();
        initListener();
    }

    private void initListener() {
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_query_result;
    }

    /**
     * The keys read here are the ones QueryPeccancyActivity puts into its Intent.
     */
    private void initData() {
        Intent intent = getIntent();
        String carType = intent.getStringExtra("cartype");
        String car_no = intent.getStringExtra("car_no");
        String engine_no = intent.getStringExtra("engine_no");
        String class_no = intent.getStringExtra("class_no");

        tv_title.setText(car_no+"的违章查询结果");

        //提交违章查询并获取返回数据
        submitToServer(carType,car_no,engine_no,class_no);
    }

    /**
     * Registers the listener before calling queryPeccancy so that onStart can raise the progress
     * dialog and every outcome can dismiss it.
     */
    private void submitToServer(String carType, String car_no, String engine_no, String class_no) {
        QueryPeccancyAPI api = new QueryPeccancyAPI(this, SessionManager.getInstance().getUserInfo());
        api.setListenr(new QueryPeccancyAPI.OnQueryListener() {
            @Override
            public void onStart() {
               showProgressDialog(R.string.query);
            }

            @Override
            public void onSuccess(CarPeccancyBean carPeccancyBean) {
                dismissDialog();
                // Status 0 is the only success case; a null or empty record list under it counts
                // as a clean record, not a failure.
                if (carPeccancyBean.getStatusCode() == 0) {
                    if (carPeccancyBean.getResult().getLists() == null||carPeccancyBean.getResult().getLists().size()<=0) {
                        tv_nothing.setText("暂无违章记录,请继续保持！");
                        tv_nothing.setVisibility(View.VISIBLE);
                        lv_result.setVisibility(View.GONE);
                        return;
                    }
                    tv_nothing.setVisibility(View.GONE);
                    lv_result.setVisibility(View.VISIBLE);
                    fillData(carPeccancyBean);
                } else {
                    tv_nothing.setText("查询失败");
                    tv_nothing.setVisibility(View.VISIBLE);
                    lv_result.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String msg) {
                // The concatenation turns a null message into the text "null" instead of passing
                // null to setText.
                tv_nothing.setText("" + msg);
                tv_nothing.setVisibility(View.VISIBLE);
                lv_result.setVisibility(View.GONE);
                dismissDialog();
            }
        });
        api.queryPeccancy(carType,car_no,engine_no,class_no);
    }

    /**
     * The adapter reads the bean's list on every call, so rows always reflect the bean captured
     * here; it is only reached when that list is non-empty.
     */
    private void fillData(final CarPeccancyBean bean) {
        lv_result.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return bean.getResult().getLists().size();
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
                ViewHolder holder;
                View createdView;
                // Rows are recycled: a new view is inflated and its eight TextViews cached in a
                // ViewHolder only when there is no convertView, otherwise the holder comes back
                // from the tag.
                if (convertView == null) {
                    holder = new ViewHolder();
                    createdView = View.inflate(QueryResultActivity.this, R.layout.item_query_result_layout, null);
                    holder.tv_act = (TextView) createdView.findViewById(R.id.tv_act);
                    holder.tv_time = (TextView) createdView.findViewById(R.id.tv_time);
                    holder.tv_status = (TextView) createdView.findViewById(R.id.tv_status);
                    holder.tv_code = (TextView) createdView.findViewById(R.id.tv_code);
                    holder.tv_fen = (TextView) createdView.findViewById(R.id.tv_fen);
                    holder.tv_money = (TextView) createdView.findViewById(R.id.tv_money);
                    holder.tv_city = (TextView) createdView.findViewById(R.id.tv_city);
                    holder.tv_area = (TextView) createdView.findViewById(R.id.tv_area);
                    createdView.setTag(holder);
                } else {
                    createdView = convertView;
                    holder = (ViewHolder) createdView.getTag();
                }
                CarPeccancyBean.ResultBean.ListsBean listsBean = bean.getResult().getLists().get(position);
                //填充数据
                holder.tv_time.setText(listsBean.getDate());
                // A handled value of "0" is shown as unprocessed; any other value is shown as
                // processed.
                holder.tv_status.setText(listsBean.getHandled().equals("0") ? "未处理" : "已处理");
                holder.tv_city.setText(listsBean.getWzcity());
                holder.tv_fen.setText(listsBean.getFen());
                holder.tv_money.setText(listsBean.getMoney());
                holder.tv_area.setText(listsBean.getArea());
                holder.tv_code.setText(listsBean.getCode());
                holder.tv_act.setText(listsBean.getAct());
                return createdView;
            }
        });
    }

    /**
     * Caches the eight row views so a recycled row is refilled without repeated findViewById
     * calls.
     */
    class ViewHolder {
        TextView tv_act, tv_time, tv_status, tv_code, tv_fen, tv_money, tv_city, tv_area;

    }
}
