/*
 * Gson target for a weather reply: a status code and message, then under result today's weather
 * with a wash index, plus the current temperature. All values are strings. Any missing level comes
 * back null, so callers must check result, today and now before reading them.
 */
package com.norletia.tggble.model;

import com.google.gson.annotations.SerializedName;

/**
 * 天气
 */
public class WeatherBean {

    @SerializedName("StatusCode")
    private int statusCode;
    @SerializedName("Msg")
    private String msg;
    private ResultBean result;

    public int getStatusCode() {
        return statusCode;
    }

    public String getMsg() {
        return msg;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private TodayBean today;
        private NowBean now;

        public TodayBean getToday() {
            return today;
        }

        public NowBean getNow() {
            return now;
        }
    }

    public static class TodayBean {
        private String weather;
        /**
         * Named with an underscore to match the JSON key, since no SerializedName is given.
         */
        private String wash_index;

        public String getWeather() {
            return weather;
        }

        public String getWash_index() {
            return wash_index;
        }
    }

    public static class NowBean {
        private String temp;

        public String getTemp() {
            return temp;
        }
    }
}
