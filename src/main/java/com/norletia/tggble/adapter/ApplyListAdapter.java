/*
 * Feeds a ListView with one row per UserApplyInfo from the list given to the constructor. Each row
 * shows the applicant's name, the device's name, the start and end times and the reason. Each row
 * view keeps a ViewHolder as its tag, so the four text views are looked up only when the row is
 * first inflated.
 */
package com.norletia.tggble.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norletia.tggble.R;
import com.norletia.tggble.model.UserApplyInfo;

import java.util.List;

/**
 * Lists pending applications: applicant, device, time window and reason.
 */
public class ApplyListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * The constructor keeps the caller's list itself. Edits to that list appear once the owner
     * calls notifyDataSetChanged.
     */
    private List<UserApplyInfo> mList;

    class ViewHolder {
        TextView mUserTxt;
        TextView mDeviceTxt;
        TextView mTimeTxt;
        TextView mContentTxt;
    }

    public ApplyListAdapter(Context context, List<UserApplyInfo> list) {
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
        // The id is just the position, so an item's id changes when items before it are added or
        // removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // On a new row, the layout is inflated and its four text views are stored in a ViewHolder
        // set as the tag. On a recycled row, that tag was set here earlier, so the cast on the
        // else branch holds.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_listview_apply, null);
            holder = new ViewHolder();
            holder.mUserTxt = convertView.findViewById(R.id.txt_user);
            holder.mDeviceTxt = convertView.findViewById(R.id.txt_device);
            holder.mTimeTxt = convertView.findViewById(R.id.txt_time);
            holder.mContentTxt = convertView.findViewById(R.id.txt_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserApplyInfo apply = mList.get(position);
        holder.mUserTxt.setText(apply.getUserInfo().getName());
        holder.mDeviceTxt.setText(apply.getDeviceInfo().getName());
        // Start and end are joined with a newline, so the time cell shows them on two lines.
        holder.mTimeTxt.setText(apply.getStartTime() + "\n" + apply.getEndTime());
        holder.mContentTxt.setText(apply.getReason());
        return convertView;
    }
}
