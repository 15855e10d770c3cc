/*
 * Lists the users attached to a device, one row per UserDeviceInfo in the list given to the
 * constructor, which is kept by reference. Each row shows the user's name and phone, plus a
 * permission title that Constants.Permission looks up from the entry's permission value. getItem
 * and getItemId both return the position, not the entry, so callers that need the data must index
 * their own list.
 */
package com.norletia.tggble.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norletia.tggble.R;
import com.norletia.tggble.model.UserDeviceInfo;
import com.norletia.tggble.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class DeviceUserAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * The constructor replaces this placeholder with the caller's list, so the adapter and the
     * caller see the same entries.
     */
    private List<UserDeviceInfo> mList = new ArrayList<>();

    class ViewHolder {
        TextView mUserText;
        TextView mPhoneText;
        TextView mPermissionTxt;
    }

    public DeviceUserAdapter(Context context, List<UserDeviceInfo> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A row view is created only when there is none to recycle, and its ViewHolder rides along
        // as the tag so the three text views are looked up once.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_listview_dev_user, null);
            holder = new ViewHolder();
            holder.mUserText = convertView.findViewById(R.id.txt_user);
            holder.mPhoneText = convertView.findViewById(R.id.txt_phone);
            holder.mPermissionTxt = convertView.findViewById(R.id.txt_permission);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getUserInfo() is dereferenced directly, so every entry must carry user info or binding
        // throws NullPointerException.
        UserDeviceInfo device = mList.get(position);
        holder.mUserText.setText(device.getUserInfo().getName());
        holder.mPermissionTxt.setText(Constants.Permission.getPermissionTitle(device.getPermission()));
        holder.mPhoneText.setText(device.getUserInfo().getPhone());
        return convertView;
    }

}
