/*
 * Feeds a list view with scanned Bluetooth devices, one row per entry of the list passed to the
 * constructor. The adapter keeps a reference to that list, so rows follow its current contents.
 * Each row shows a display name above the device's hardware address. The name is the wrapper's own
 * name, or the platform device's name when that is null. When Utils.isEmpty rejects the name, the
 * row shows the address alone.
 */
package com.norletia.tggble.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norletia.tggble.R;
import com.norletia.tggble.utils.Utils;
import com.norletia.tggble.widget.ScanPopupView;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * The constructor replaces this empty list with the caller's list, so the two share one list.
     */
    private List<ScanPopupView.MyBluetoothDevice> mDevices = new ArrayList<>();
    private Activity mContext;
    private class Holder {
        TextView title;
        TextView pwd;
    }

    public DeviceListAdapter(Activity ctx, List<ScanPopupView.MyBluetoothDevice> devices) {
        this.mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
        mDevices = devices;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Holder holder;
        // Rows are inflated once and then recycled, with the Holder kept as the view's tag so the
        // text view is not looked up again on each bind.
        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(R.layout.item_listview_device, viewGroup, false);
            holder.title = convertView.findViewById(R.id.txt_content);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ScanPopupView.MyBluetoothDevice device = mDevices.get(position);
        String deviceName = device.getName();
        // The wrapper's name takes priority, and only a null name falls back to the platform
        // device's name, which may itself be null or empty.
        if(deviceName == null) {
            deviceName = device.getDevice().getName();
        }
        // For a name "Lock" and address AA:BB the row reads "Lock" on one line and "AA:BB" on the
        // next, while a blank name gives just "AA:BB".
        if(Utils.isEmpty(deviceName)) {
            holder.title.setText(device.getDevice().getAddress());
        } else {
            holder.title.setText(deviceName + "\n" + device.getDevice().getAddress());
        }

        return convertView;
    }

}
