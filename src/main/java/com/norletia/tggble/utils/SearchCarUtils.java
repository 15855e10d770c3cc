/*
 * Shows a dialog with a map that centres on the device's location and places a car marker there.
 * showCarDialog builds the dialog and creates the MapView, then initMap styles the map and calls
 * startLocate, which starts a single-fix location request. The result arrives in
 * onLocationChanged, which zooms and centres the map, adds the marker and shows the address in a
 * toast. The aMap and mLocationClient fields are set during that chain and used later by the
 * callback and by the close button.
 */
package com.norletia.tggble.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.norletia.tggble.R;

public class SearchCarUtils implements AMap.OnMarkerClickListener, AMapLocationListener{
    private Context mContext;
    private AMap aMap;
    private AMapLocationClient mLocationClient;

    /**
     * Optional car coordinates as decimal text, expected to be set before a fix arrives; gpsx is
     * used as latitude and gpsy as longitude. When gpsx is null or empty, the marker goes on the
     * device's own fix instead.
     */
    public String gpsx;
    public String gpsy;

    public SearchCarUtils(Context context) {
        this.mContext = context;
    }

    /**
     * savedInstanceState goes straight to MapView.onCreate; closing the dialog destroys the map and
     * its location client.
     * This dialog never forwards the other map lifecycle calls.
     */
    public void showCarDialog(Bundle savedInstanceState) {
        //车辆位置弹框
        final Dialog mDialog = new Dialog(mContext, R.style.DialogTheme);
        View dialogView = View.inflate(mContext, R.layout.dialog_car_location_fence, null);
        Button createBtn = dialogView.findViewById(R.id.btn_create);
        final MapView mMapView = dialogView.findViewById(R.id.map);
        // The MapView has to be created before initMap calls getMap on it, so this call must come
        // first.
        mMapView.onCreate(savedInstanceState);
        initMap(mMapView);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing the dialog does not stop the map or the location client, so both are
                // destroyed here as well; mLocationClient is already set by then, because initMap
                // ran before the dialog was shown.
                mDialog.dismiss();
                mMapView.onDestroy();
                mLocationClient.onDestroy();
            }
        });

        mDialog.setContentView(dialogView);
        // The back key cannot close the dialog, so this button is the only exit and the only place
        // where the map and the client are released.
        mDialog.setCancelable(false);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // The dialog is 80% of the screen width, for example 864 px on a 1080 px wide screen; its
        // height follows the content.
        layoutParams.width = (int) ((mContext.getResources().getDisplayMetrics().widthPixels * 0.8));
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(layoutParams);
        mDialog.show();
    }

    /**
     * 初始化AMap对象
     */
    private void initMap(MapView mapView) {
        // Kept in a field because onLocationChanged moves the camera and adds the marker on this
        // same map later.
        aMap = mapView.getMap();
        MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car_new));//设置定位蓝点的图标
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER);
        myLocationStyle.interval(2000); //设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
        myLocationStyle.showMyLocation(true);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示，非必需设置。
        aMap.setMyLocationStyle(myLocationStyle);//设置定位蓝点的Style

        aMap.setOnMarkerClickListener(this);

        // Must run last: it assigns mLocationClient, and the fix it requests is drawn on the aMap
        // set above.
        startLocate();
    }

    /**
     * 开始定位
     */
    private void startLocate() {//初始化定位
            //声明AMapLocationClient类对象
            mLocationClient = new AMapLocationClient(mContext);
            //设置定位回调监听
            mLocationClient.setLocationListener(this);
            //初始化AMapLocationClientOption对象
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //初始化定位参数
            // 设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置是否返回地址信息
            mLocationOption.setNeedAddress(true);
            // 设置是否只定位一次
            mLocationOption.setOnceLocation(true);
            // 设置是否强制刷新WIFI
            mLocationOption.setWifiActiveScan(true);
            // 设置是否允许模拟位置
            mLocationOption.setMockEnable(false);
            //给定位客户端对象设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            //启动定位
            mLocationClient.startLocation();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves marker clicks to the map's default handling.
        return false;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // startLocate asks for a single location, so one result is expected per dialog; an error
        // code of 0 is the success case.
        if (null != aMapLocation) {
            if (aMapLocation.getErrorCode() == 0) {
                Log.e("TAG", "定位当前城市======" + aMapLocation.getProvince());

                // Zoom and position are applied as two separate camera moves: first zoom level 17,
                // then the fix's latitude and longitude.
                aMap.moveCamera(CameraUpdateFactory.zoomTo(17));// 设置缩放级别
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude())));// 将地图移动到定位点
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));//定义图标

                // 有车辆坐标时标注车辆位置，否则标注当前定位点
                if (gpsx != null && !gpsx.isEmpty()){
                    // Both strings are parsed only when gpsx is non-empty; a value that is not a
                    // number makes parseDouble throw NumberFormatException inside this callback.
                    double _gpsx =Double.parseDouble(gpsx);
                    double _gpsy =Double.parseDouble(gpsy);
                    markerOptions.position(new LatLng(_gpsx, _gpsy));//标注的位置
                }else {
                    markerOptions.position(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));//标注的位置
                }
                markerOptions.period(60);
                aMap.addMarker(markerOptions);

                //获取定位信息
                StringBuffer buffer = new StringBuffer();
                // Null parts become the text "null" in the toast.
                buffer.append(aMapLocation.getCountry() + ""
                        + aMapLocation.getProvince() + ""
                        + aMapLocation.getCity() + ""
                        + aMapLocation.getDistrict() + ""
                        + aMapLocation.getStreet() + ""
                        + aMapLocation.getStreetNum());
                // The address parts are joined with no separators, so province, city and street
                // run together in the toast.
                Toast.makeText(mContext, buffer.toString(), Toast.LENGTH_SHORT).show();
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                Log.e("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
                Toast.makeText(mContext, "定位失败", Toast.LENGTH_LONG).show();
            }
        }
    }

}
