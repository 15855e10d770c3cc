/*
 * Shared constants: text commands sent to the BLE device and the reply strings expected back, keys
 * for locally stored values, default PINs and battery-level codes. As an interface holding only
 * fields, each member is implicitly public static final and is used without an instance.
 */
package com.norletia.tggble.model;

/**
 * 常量，默认密码
 */
public interface ConstantValues {
    long BATTERYMAX=1000000;
    /**
     * Evaluates to 3600.
     */
    long REMINDINTERVALTIME=60*60;
    String MAC="MAC";
    String BATTERYUNIT="V";
    String FIX_OP = "fixop";
    /**
     * Key under which TechnologyFragment reads the free setting; a stored value of free1, or none
     * at all, lets lock and unlock send their release commands.
     */
    String FREE_OP = "freeop";
    String NET_VERSION_NETWORK = "NetVersion=1";
    String NET_VERSION_SINGLE = "NetVersion=0";
    String VERSIONUNIT = "v";
    String DEFAULTSETTING = "reset";
    String GETBLESETTING = "getsetstate";
    String REPLYDEFAULTSETTING = "RESET OK";
    String DEVICE_DEFAULT_PWD_USER = "131670";
    String DEVICE_DEFAULT_PWD_ADMIN = "131676";
    String REMOTE_START_PASSWORD = "670";
    String AUTO_CLOSE_WIN = "autoclosewin";
    String NO_AUTO_CLOSE_WIN = "noautoclosewin";
    String NO_AUTO_CLOSE_WIN_OK = "no auto win ok";
    String AUTO_CLOSE_WIN_OK = "auto win ok";
    String WINDOW_UP = "winup";
    String WINDOW_DOWN = "windown";
    String MUST_LOCK = "mustlock";
    String NO_MUST_LOCK = "nomustlock";
    String M_LOCK_1 = "mlock1";
    String M_LOCK_0 = "mlock0";

    String GET_MOTO = "getmoto";





    String AUTOUNLOCK = "useautokey";
    String REPLYAUTOUNLOCK = "SET AUTO KEY OK";
    String KEYNUMEROK = "SET BOND NUM OK";

    String SETDISTANCEOK="SETDISTANCE OK";
    String SETDISTANCEER="SETDISTANCE ER";
    String SETDISTANCE="setdistance";
    /**
     * 连接蓝牙时默认的电池电量
     */
    double CONNBATTERY = 0.13;

    //蓝牙断开的电池电压
    double DISCONNBATTERY = 0.03;

    /**
     * Four consecutive level codes, 30 to 33, ordered from low to sufficient.
     */
    int BATTERY_LOW = 30;
    int BATTERY_Lower = 31;
    int BATTERY_COMMON = 32;
    int BATTERY_SUFFICIENT = 33;

    String OAD = "goimagea";
    String OADPASSWORD = "131";


    String CLOSE_WIN_DELAY = "longclowin";
    String NO_CLOSE_WIN_DELAY = "nolongclowin";

    String SET_PASSWORD_OK = "SET PASS OK";
    String GET_DEV_VERSION = "getversion";
    String GET_DEV_POWER = "get_v";

    //洗车
    String WASH = "wash";
    String WASH_ON = "washon";
    String WASH_OFF = "washoff";
}
