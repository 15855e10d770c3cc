/*
 * Fills three text views with weather for the user's current city. init starts a single
 * high-accuracy AMap location request. When a fix arrives without error, onLocationChanged stops
 * and releases the client and passes the city to WeatherAPI. The success callback of WeatherAPI
 * then writes the weather, the current temperature and a car-wash index into the views. The views
 * are looked up once in a constructor, which throws unless tv_temp is present, so the layout must
 * be in place before construction.
 */
package com.norletia.tggble.widget;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.norletia.tggble.R;
import com.norletia.tggble.model.WeatherBean;
import com.norletia.tggble.model.api.WeatherAPI;

/**
 * @Description 天气组件
 */
public class WeatherView implements AMapLocationListener {
    /**
     * Created anew by each init call and released in onLocationChanged once a non-null result
     * arrives.
     */
    public AMapLocationClient mlocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    private Activity context ;
    private TextView  tv_weather, tv_temp, tv_wash_index;

    /**
     * Searches inside the given view; tv_temp serves as the marker that the weather layout is
     * there.
     */
    public WeatherView(View view, Activity context )  {
        if(view.findViewById(R.id.tv_temp)==null) {
            throw new NullPointerException("not find layout layout_weather");
        }
            this.context = context;
        tv_weather  = (TextView) view.findViewById(R.id.tv_weather);
        tv_temp     = (TextView) view.findViewById(R.id.tv_temp);
        tv_wash_index =(TextView) view.findViewById(R.id.tv_wash_index);

    }

    /**
     * Same as the other constructor, but searches the activity's content view.
     */
    public WeatherView(Activity context  )  {
        if(context.findViewById(R.id.tv_temp)==null) {
            throw new NullPointerException("not find layout layout_weather");
        }
        this.context = context;
        tv_weather  = (TextView)context.findViewById(R.id.tv_weather);
        tv_temp     = (TextView) context.findViewById(R.id.tv_temp);
        tv_wash_index =(TextView) context.findViewById(R.id.tv_wash_index);

    }

    /**
     * Nothing is located or fetched until this runs; each call builds a new client.
     */
    public void init(){
        startLocation(context);
    }

    private void startLocation(Context context) {
        //初始化定位
        mlocationClient = new AMapLocationClient(context);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(this);
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //只定位一次
        mLocationOption.setOnceLocation(true);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位
        mlocationClient.startLocation();
    }

    /** 异步获取定位结果 */
    @Override
    public void onLocationChanged(AMapLocation location) {
        Log.e("TAG","enter onLocationChanged");
        // A null location is ignored without releasing the client.
        if (location != null) {
            // In the AMap API, error code 0 means a valid fix; any other code is logged with its
            // description.
            if (location.getErrorCode() == 0) {
                if(mlocationClient!=null){
                    // Stopped explicitly after the first good fix, in addition to the
                    // once-location option, and released: it locates only once.
                    mlocationClient.stopLocation();
                    mlocationClient.onDestroy();
                }
                String city = location.getCity();
                Log.e("TAG", "city  ===" + city);
                getWeatherFromServer(city);

            } else {
                mlocationClient.onDestroy();
                // 显示错误信息，ErrCode是错误码，errInfo是错误信息
                Log.e("AmapError","location Error, ErrCode:"
                        + location.getErrorCode() + ", errInfo:"
                        + location.getErrorInfo());

            }
        }
    }

    /***** 从服务器获取数据*/
    private void getWeatherFromServer(String city) {
        // A new API object and listener are made for each request. onStart and onFailure change no
        // views, so after a failure they keep their earlier text.
        WeatherAPI api = new WeatherAPI(context);
        api.setListener(new WeatherAPI.OnWeatherListener() {
            @Override
            public void onStart() {

            }
            @Override
            public void onSuccess(WeatherBean resultBean) {
                String weather =  resultBean.getResult().getToday().getWeather();
                String temp = resultBean.getResult().getNow().getTemp();
                String wash_index = resultBean.getResult().getToday().getWash_index();

                // The temperature gets a Celsius sign and the wash index a label prefix; the
                // weather text is shown as received.
                tv_temp.setText(temp+"℃");
                tv_weather.setText(weather);
                tv_wash_index.setText("洗车指数  "+wash_index);

            }
            @Override
            public void onFailure(String errMsg) {
                Log.e("TAG","errMsg--------"+ errMsg);
            }

        });
        api.getWeather(city);
    }

}
