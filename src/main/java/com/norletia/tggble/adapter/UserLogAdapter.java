/*
 * Lists UserLogInfo entries as rows of device name, action and time for the user's own log. It
 * borrows DeviceLogAdapter.actionText, which is reachable because both classes share a package and
 * the method is package-private. This keeps "1" and "2" worded the same in both logs. Rows keep
 * their text views in a ViewHolder tag.
 */
package com.norletia.tggble.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norletia.tggble.R;
import com.norletia.tggble.model.UserLogInfo;

import java.util.List;

/**
 * Lists the user's own log: device, action and time.
 */
public class UserLogAdapter extends BaseAdapter {

    /**
     * The context is needed only for actionText's string lookups when a row is bound.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    private List<UserLogInfo> mList;

    class ViewHolder {
        TextView mDeviceTxt;
        TextView mActionTxt;
        TextView mTimeTxt;
    }

    /**
     * The list passed in is the one shown. Edits to it need notifyDataSetChanged to appear.
     */
    public UserLogAdapter(Context context, List<UserLogInfo> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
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
        // Only a new row inflates and looks up the three views. Recycled rows reuse the holder
        // stored as their tag here.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_listview_user_log, null);
            holder = new ViewHolder();
            holder.mDeviceTxt = convertView.findViewById(R.id.txt_device);
            holder.mActionTxt = convertView.findViewById(R.id.txt_action);
            holder.mTimeTxt = convertView.findViewById(R.id.txt_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserLogInfo log = mList.get(position);
        holder.mDeviceTxt.setText(log.getDeviceName());
        // The raw action code goes through the shared mapping, so an unknown code appears as it
        // was sent.
        holder.mActionTxt.setText(DeviceLogAdapter.actionText(mContext, log.getAction()));
        holder.mTimeTxt.setText(log.getTime());
        return convertView;
    }
}
