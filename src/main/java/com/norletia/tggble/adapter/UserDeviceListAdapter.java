package com.norletia.tggble.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norletia.tggble.BaseActivity;
import com.norletia.tggble.ChangePwdActivity;
import com.norletia.tggble.DeviceLogActivity;
import com.norletia.tggble.MyApplication;
import com.norletia.tggble.R;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserDeviceInfo;
import com.norletia.tggble.model.api.DeleteDeviceAPI;
import com.norletia.tggble.utils.Constants;
import com.norletia.tggble.utils.DialogUtils;
import com.norletia.tggble.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the devices bound to the current user, showing each device's name and a permission title.
 * Admin entries also offer delete and usage-log actions. Delete asks for confirmation, then sends
 * the device's MAC through DeleteDeviceAPI. On success it drops the BLE link if that device is the
 * connected one, refreshes the session's device list, shows a status dialog, and removes the entry
 * from the caller's list before redrawing. The log action starts DeviceLogActivity with the device
 * info attached.
 */
public class UserDeviceListAdapter extends BaseAdapter {
    private BaseActivity context;
    private LayoutInflater mInflater;
    /**
     * The constructor replaces this placeholder with the caller's list, so the removal after a
     * successful delete also changes the caller's list.
     */
    private List<UserDeviceInfo> mList = new ArrayList<>();

    class ViewHolder {
        TextView mDeviceText;
        TextView mPermTxt;
        TextView mDeleteTxt;
        TextView mLogTxt;
    }

    public UserDeviceListAdapter(BaseActivity ctx, List<UserDeviceInfo> list) {
        context = ctx;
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

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_listview_user_device, null);
            holder = new ViewHolder();
            holder.mDeviceText = convertView.findViewById(R.id.txt_device);
            holder.mPermTxt = convertView.findViewById(R.id.txt_apply_perm);
            holder.mDeleteTxt = convertView.findViewById(R.id.txt_delete_device);
            holder.mLogTxt = convertView.findViewById(R.id.txt_use_log);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UserDeviceInfo dev = mList.get(position);
        holder.mDeviceText.setText(dev.getDeviceInfo().getName());
        holder.mPermTxt.setText(Constants.Permission.getPermissionTitle(dev.getPermission()));

        // Only admins may delete the device or view its log
        if (dev.isAdmin()) {
            // A recycled row may have belonged to an entry of the other role, so both branches set
            // enabled state and visibility explicitly rather than relying on the layout defaults.
            holder.mDeleteTxt.setEnabled(true);
            holder.mDeleteTxt.setVisibility(View.VISIBLE);
            holder.mDeleteTxt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                   // dev is captured per bind, so the dialog and deletion always target the entry
                   // this row currently shows.
                   showDeleteDeviceDialog(dev);
                }
            });

            holder.mLogTxt.setVisibility(View.VISIBLE);
            holder.mLogTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeviceLog(dev);
                }
            });
        } else {
            // The non-admin branch leaves any earlier click listeners attached, but a disabled
            // delete view and invisible views do not receive clicks.
            holder.mDeleteTxt.setEnabled(false);
            holder.mDeleteTxt.setVisibility(View.INVISIBLE);
            holder.mLogTxt.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
    
    private void showDeleteDeviceDialog(final UserDeviceInfo device) {
    	// The dialog uses the delete and cancel strings for its buttons, and deleteDevice runs
    	// only when the callback reports isOK as true; cancelling changes nothing.
    	DialogUtils.showDialog(context, R.string.delete_device, R.string.tips_delete_device, R.string.delete, R.string.cancel, new DialogUtils.OnDialogClickListener() {
			
				    		@Override
				    		public void onClick(boolean isOK) {
				    			if (isOK)
				    				deleteDevice(device);
				    		}
				    	});
    }

    private void showDeviceLog(UserDeviceInfo dev) {
        Intent intent = new Intent(context, DeviceLogActivity.class);
        // The device info travels under the "device_info" key, the same key the password-change
        // intent uses.
        intent.putExtra("device_info", dev.getDeviceInfo());
        context.startActivity(intent);
    }

    private void changeDevicePwd(UserDeviceInfo dev) {
        Intent intent = new Intent(context, ChangePwdActivity.class);
        intent.putExtra("device_info", dev.getDeviceInfo());
        context.startActivity(intent);
    }

    private void deleteDevice(final UserDeviceInfo device) {
        // The request is built for the session's current user, so deletion acts on that user's
        // binding.
        DeleteDeviceAPI api = new DeleteDeviceAPI(context, SessionManager.getInstance().getUserInfo());
        api.setOnDeleteDeviceListener(new DeleteDeviceAPI.OnDeleteDeviceListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // Drop the BLE connection if the deleted device is the connected one
                if (SessionManager.getInstance().isConnected() &&
                SessionManager.getInstance().getConnectDevice().getMac().equals(device.getDeviceInfo().getMac())) {
                    // Auto-reconnect is turned off right after disconnecting, so the service does
                    // not reconnect to the device that was just removed.
                    MyApplication.getBLEService().disconnectBLEDevice();
                    MyApplication.getBLEService().disableAutoReconnect();
                }
                // The session's device list is refreshed from the activity, so other screens stop
                // showing the deleted device.
                SessionManager.getInstance().updateUserDevices(context);
                context.showStatusDialog(R.string.delete_success, true);
                // Removal finds the entry with equals, and the object passed in is the one
                // captured at bind time, so the entry is found in the shared list.
                mList.remove(device);
                notifyDataSetChanged();
            }

            @Override
            public void onFailure(int errcode, String message) {
             // On failure only the returned message is shown as a toast, and the list and BLE
             // connection stay as they were.
             ToastHelper.showToast(message);
            }
        });
        // The device is identified by its MAC address, the same value compared with the connected
        // device in onSuccess.
        api.delete(device.getDeviceInfo().getMac());
    }
}
