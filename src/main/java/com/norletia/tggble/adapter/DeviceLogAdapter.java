/*
 * Feeds a ListView with one row per DeviceLogInfo: the user's name, phone, action and time. The
 * static actionText turns action codes "1" and "2" into string resources. UserLogAdapter uses the
 * same method, so changing its codes changes both logs. Rows keep their text views in a ViewHolder
 * tag and rebind them on every getView.
 */
package com.norletia.tggble.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norletia.tggble.R;
import com.norletia.tggble.model.DeviceLogInfo;

import java.util.List;

/**
 * Lists a device's log: user, phone, action and time.
 */
public class DeviceLogAdapter extends BaseAdapter {

    /**
     * The context is kept only so getView can resolve the action strings through actionText.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    private List<DeviceLogInfo> mList;

    class ViewHolder {
        TextView mUserTxt;
        TextView mPhoneTxt;
        TextView mActionTxt;
        TextView mTimeTxt;
    }

    public DeviceLogAdapter(Context context, List<DeviceLogInfo> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    /**
     * "1" 开始使用, "2" 停止使用; any other action is shown as sent.
     */
    static String actionText(Context context, String action) {
        // The literal is compared first, so a null action matches neither branch and is returned
        // as null without an exception. An unknown code such as "3" is returned unchanged as "3".
        if ("1".equals(action)) {
            return context.getString(R.string.action_start_use);
        } else if ("2".equals(action)) {
            return context.getString(R.string.action_stop_use);
        }
        return action;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // Only a new row inflates the layout and looks up its four views. A recycled row reads
        // them back from the tag set here.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_listview_device_log, null);
            holder = new ViewHolder();
            holder.mUserTxt = convertView.findViewById(R.id.txt_user);
            holder.mPhoneTxt = convertView.findViewById(R.id.txt_phone);
            holder.mActionTxt = convertView.findViewById(R.id.txt_action);
            holder.mTimeTxt = convertView.findViewById(R.id.txt_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceLogInfo log = mList.get(position);
        holder.mUserTxt.setText(log.getName());
        holder.mPhoneTxt.setText(log.getPhone());
        // The raw action code is mapped here, so the row shows the start/stop text rather than "1"
        // or "2".
        holder.mActionTxt.setText(actionText(mContext, log.getAction()));
        holder.mTimeTxt.setText(log.getTime());
        return convertView;
    }
}
