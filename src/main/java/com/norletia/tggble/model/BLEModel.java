/*
 * Holds one record with a primary key and an integer flag, persisted through afinal table
 * annotations and passed between components as a Parcelable. The flag counts as set only when it
 * equals 1.
 */
package com.norletia.tggble.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "com_norletia_ble_model")
public class BLEModel implements Parcelable{

    /**
     * 主键
     */
    @Id(column="id")
    private int id = 0;

    /**
     * 是否有部对钥匙
     */
    private int hasModel = 0;


    public BLEModel(){}

    public BLEModel(int id, int hasModel) {
        this.id = id;
        this.hasModel = hasModel;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getHasModel() {
        return hasModel;
    }

    public void setHasModel(int hasModel) {
        this.hasModel = hasModel;
    }

    /**
     * Any value other than 1, including 0 or 2, reads as false.
     */
    public boolean isHasModel() {
        if (hasModel == 1) return true;
        return false;
    }

    public static Creator<BLEModel> getCreator() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written as id then hasModel; createFromParcel must read in the same order or the two
        // values swap.
        parcel.writeInt(this.id);
        parcel.writeInt(this.hasModel);
    }


    public static final Creator<BLEModel> CREATOR = new Creator<BLEModel>() {
        @Override
        public BLEModel createFromParcel(Parcel parcel) {
            BLEModel bleModel = new BLEModel();
            bleModel.setId(parcel.readInt());
            bleModel.setHasModel(parcel.readInt());
            return bleModel;
        }

        @Override
        public BLEModel[] newArray(int size) {
            return new BLEModel[size];
        }
    };

}
