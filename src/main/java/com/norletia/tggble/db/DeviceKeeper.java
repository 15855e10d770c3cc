/*
 * Static helpers that read and write BLEDevice rows through a FinalDb built from the application
 * context on each call.
 */
package com.norletia.tggble.db;

import android.content.Context;
import android.util.Log;

import com.norletia.tggble.MyApplication;
import com.norletia.tggble.model.BLEDevice;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class DeviceKeeper {
	
	private static Context mContext = MyApplication.getAppContext();
	private static final String TAG = DeviceKeeper.class.getSimpleName();

	/**
	 * 最近一次登录的设备信息
	 * 
	 * @return
	 */
	public static BLEDevice lastest() {
		FinalDb db = FinalDb.create(mContext);
		// An empty where clause selects every row, and sorting by time descending puts the newest
		// first.
		List<BLEDevice> list = db.findAllByWhere(BLEDevice.class, "", "time DESC");
		Log.e(TAG, "BLEDevice List: " + (list == null ? 0 : list.size()));
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}
	
	public static List<BLEDevice> getBLEDevices() {
		FinalDb db = FinalDb.create(mContext);
		return db.findAll(BLEDevice.class);
	}
	
	/**
	 * Looks the device up by its MAC string, used as the row id.
	 */
	public static BLEDevice getBLEDevice(String mac) {
		FinalDb db = FinalDb.create(mContext);
		return db.findById(mac, BLEDevice.class);
	}

	public static boolean update(BLEDevice device) {
		FinalDb db = FinalDb.create(mContext);
		db.update(device);
		return true;
	}
	
	public static boolean save(BLEDevice device) {
		FinalDb db = FinalDb.create(mContext);
		db.save(device);
		return true;
	}
	
}
