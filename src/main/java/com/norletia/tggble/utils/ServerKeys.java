/*
 * Holds backend request paths and response field names as string and int constants. Paths are
 * built by joining the "/api", "/user" or "/admin" prefixes with an endpoint name, so
 * END_POST_URL_LOGIN is "/api/login". The paths carry no host; SERVER_ADDRESS holds the scheme,
 * host and port as one string without a trailing slash. The remaining constants name the token
 * parameter, the fields of a response body and its two status codes.
 */
package com.norletia.tggble.utils;

/**
 * description：服务器接口及返回编码
 */

public class ServerKeys {
    /**
     * SERVER and PORT are joined as SERVER + ":" + PORT to make the default SERVER_ADDRESS, so the
     * host must stay free of a trailing slash and port.
     */
    private static final String SERVER = "https://203.0.113.10";
    private static final int PORT = 8080;

    /**
     * Every prefix starts with "/" and has no trailing slash, so joining a prefix with an endpoint
     * gives exactly one separator, as in "/user" + "/getMyQuestion".
     */
    private static final String API = "/api";
    private static final String USER = "/user";
    private static final String ADMIN = "/admin";

    /**
     * These four are written out in full rather than built from USER, but they carry the same
     * "/user" prefix.
     */
    public static final String POST_ISENTITY= "/user/IsEntity";//判断是否有人脸信息
    public static final String POST_QUERYMAC= "/user/querymac";//车辆蓝牙匹配码
    public static final String POST_GETCHINESE= "/user/GetChineseDot";
    public static final String POST_PUTTOKEN= "/user/PutToken";


    //注册
    public static final String URL_API_REGISTER = API + "/register";

    /*******************************查询车辆状态 start*******************************/

    public static final String QUERY_WEATHER_URL = API + "/getWeather";
    //查询车辆违章接口
    public static final String QUERY_CAR_IS_PECCANCY_URL = API + "/queryViolation";

    /*******************************查询车辆状态 end*******************************/


    //登录请求
    public static final String END_POST_URL_LOGIN = API + "/login";
    // The system property "server.address" points the app at another backend; the fixed one is the default.
    public static final String SERVER_ADDRESS = System.getProperty("server.address", SERVER + ":" + PORT);
    //退出
    public static final String END_POST_URL_LOGOUT = API + "/logout";
    //发短信验证码接口
    public static final String END_POST_URL_SMS_CODE = API + "/smsCode";
    //获取密码问题
    public static final String END_POST_URL_PASSWORD_QUESTION = USER + "/getPassWordQuestion";
    //设置密码问题答案
    public static final String END_POST_URL_PASSWORD_ANSEWR = USER + "/setPassWordAnswer";
    //修改密码
    public static final String END_POST_URL_UPDATEPASSWORD = USER + "/updatePassword";

    /*******************************接收扫码二维码拖车申请 start*******************************/

    public static final String RECEIVE_MOVE_CAR_ANSWER_URL = API + "/QRCode_answer";
    //扫码申请记录
    public static final String END_POST_URL_MY_QUESTION = USER + "/getMyQuestion";
    //用户操作记录
    public static final String END_POST_URL_USER_LOG = ADMIN + "/getUserLog";
    //总管理——把权限给用户
    public static final String END_POST_URL_ADD_PERMISSION = ADMIN + "/addUserPermission";

       /**
        * Resolves to "/admin/getMachinePermissionDetail".
        */
       public static final String END_POST_URL_DEVICE_PERMISSION = ADMIN + "/getMachinePermissionDetail";
    /*******************************接收扫码二维码拖车申请 end*******************************/


    //用户打开设备接口USER
    public static final String END_POST_URL_OPEN_DEVICE = USER + "/infoUseMachine";
    //用户关闭设备接口
    public static final String END_POST_URL_CLOSE_DEVICE = USER + "/infoStopUseMachine";
    //用户查看自己权限
    public static final String END_POST_URL_USER_PERMISSION = USER + "/getMyPermissionDetail";
    //用户查看自己申请的权限
    public static final String END_POST_URL_USER_APPLYINGS = USER + "/queryApplyings";
    //用户申请权限
    public static final String END_POST_URL_APPLY_PERMISSION = USER + "/applyPermission";

    //********************** 管理员 ADMIN start *****************************

    /**
     * 总管理员——设备管理
     */
    //添加设备
    public static final String END_POST_URL_ADD_DEVICE = ADMIN + "/addMachines";
    //删除设备
    public static final String END_POST_URL_DELETE_DEVICE = API + "/delMachines";
    //更新设备信息
    public static final String END_POST_URL_UPDATE_MACHINE_INFO = ADMIN + "/updateMachineInfo";
    //获取设备信息
    public static final String END_POST_URL_DEVICE_INFO = ADMIN + "/getMachineDetailInfo";
    //查询设备操作记录(log)
    public static final String END_POST_URL_DEVICE_LOG = ADMIN + "/getMachineLog";

    //更新申请状态
    public static final String END_POST_URL_UPDATE_APPLY_STATUS = ADMIN + "/updateShenQingStatus";
    //获取询问历史列表
    public static final String END_POST_URL_DEVICE_APPLY_LIST = ADMIN + "/getNewRequest";
    //更新用户权限
    public static final String END_POST_URL_UPDATE_PERMISSION = ADMIN + "/updateUserPermission";
    //得到用户信息
    public static final String END_POST_URL_USER_INFO = ADMIN + "/getUserDetailInfo";

    /**
     * Name of the request parameter that carries the token.
     */
    public static final String KEY_PARAM_TOKEN = "token";

    //********************** 管理员 end *****************************

    /*******************************body开始*******************************/

    public static final String KEY_STATUS = "Status";
    /**
     * Field names inside a response body; they are case-sensitive, so "Data" and "DataList" have
     * to match the server's keys exactly.
     */
    public static final String KEY_DATA = "Data";
    public static final String KEY_DATA_LIST = "DataList";
    public static final String KEY_MSG = "Msg";
    public static final String KEY_STATUS_CODE = "StatusCode";
    /**
     * The two status codes are the ints 0 and 1 named here for success and failure.
     */
    public static final int STATUS_CODE_SUCCESS = 0;
    public static final int STATUS_CODE_FAILED = 1;
    /*******************************body结束*******************************/

}
