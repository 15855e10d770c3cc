/*
 * Keeps a table of exactly eight BLEModel rows: reading returns the stored rows when there are
 * eight, and otherwise rebuilds the table with eight fresh rows.
 */
package com.norletia.tggble.db;

import android.content.Context;
import android.util.Log;

import com.norletia.tggble.MyApplication;
import com.norletia.tggble.model.BLEModel;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/***
 * 
 * ClassName: ModelKeeper 蓝牙模块列表
 */
public class ModelKeeper {

	private static Context mContext = MyApplication.getAppContext();
	private static final int MODEL_COUNT = 8;

	public static List<BLEModel> getBLEModelList() {
		FinalDb db = FinalDb.create(mContext);
		List<BLEModel> list = db.findAll(BLEModel.class);

		// Any other count, including zero or a null list, triggers a rebuild; for example, five
		// stored rows are deleted and eight new ones are saved.
		if (((list != null)) && (list.size() == MODEL_COUNT)) {
			Log.d("ModelKeeper", "---read form db----");
		} else {
			Log.d("ModelKeeper", "---init new----");
			if ((list != null) && (list.size() > 0)) {
				db.delete(BLEModel.class);
			}
			list = new ArrayList<BLEModel>();
			for (int i = 0; i < MODEL_COUNT; i++) {
				BLEModel mBLEModel = new BLEModel(i, 0);
				// Indices 0 to 3 (i below 8 / 2) are marked as having a model, while 4 to 7 keep
				// the value given at construction.
				if (i < MODEL_COUNT / 2)
					mBLEModel.setHasModel(1);
				db.save(mBLEModel);
				list.add(mBLEModel);
			}
		}
		return list;
	}

	public static void updateBLEModelList(BLEModel mBLEModel) {
		if (mBLEModel == null) {
			return;
		}

		FinalDb db = FinalDb.create(mContext);

		// Exceptions are printed and not rethrown.
		try {
			db.update(mBLEModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
