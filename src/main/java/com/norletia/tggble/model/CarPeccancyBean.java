/*
 * Gson target for a traffic-violation query reply: a status code and message at the top, and under
 * result a list of violation entries. All entry fields stay strings as sent. Nothing is parsed or
 * checked here, so a missing result or lists comes back null, and callers must test for that
 * before walking the entries.
 */
package com.norletia.tggble.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 违章查询结果
 */
public class CarPeccancyBean {

    /**
     * Read from the capitalised "StatusCode" key; the fields without an annotation match JSON keys
     * by their Java names.
     */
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
        /**
         * Null when the reply has no lists key; Gson does not supply an empty list in its place.
         */
        private List<ListsBean> lists;

        public List<ListsBean> getLists() {
            return lists;
        }

        public static class ListsBean {
            private String date;
            private String area;
            private String act;
            private String code;
            private String fen;
            private String money;
            /**
             * "0" 未处理
             */
            private String handled;
            private String wzcity;

            public String getDate() {
                return date;
            }

            public String getArea() {
                return area;
            }

            public String getAct() {
                return act;
            }

            public String getCode() {
                return code;
            }

            public String getFen() {
                return fen;
            }

            public String getMoney() {
                return money;
            }

            public String getHandled() {
                return handled;
            }

            public String getWzcity() {
                return wzcity;
            }
        }
    }
}
