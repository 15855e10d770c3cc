/*
 * Mirrors log messages to logcat and appends them to one log file per app. init must run first: it
 * uses external storage when mounted, otherwise the internal files directory, sets logPath and
 * creates the directory; before that, messages reach logcat only. The d, i and e overloads add a
 * level letter and pass the message to writeToFile, which opens, appends to and closes the file on
 * each call.
 */
package com.norletia.tggble.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.norletia.tggble.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class LogToFile {
    private static String TAG = LogToFile.class.getSimpleName();
    private static final char DEBUG = 'D';
    private static final char INFO = 'I';
    private static final char ERROR = 'E';
    /**
     * Checked by every overload except d(String, String), which always writes.
     */
    private static boolean LOGGED = true;
    private static String logPath = null;
    private static DateFormat fmt = new SimpleDateFormat("MM-dd HH:mm:ss");
    private static Context context;


    /**
     * With app_name "Foo" and storage mounted, logPath becomes <external
     * root>/Foo/log/Foo_bug.log. A repeat call rewrites logPath and logs another session banner.
     */
    public static void init(Context cxt) {
        context = cxt;
        String pathbase = "";
        String app_name = cxt.getResources().getString(R.string.app_name);

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            pathbase = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + app_name + "/log";
        } else {
            pathbase = cxt.getFilesDir().getPath() + "/" + app_name + "/log";
        }

        String fileName = app_name + "_bug.log";
        logPath = pathbase + File.separator + fileName;

        //如果不存在目录就新建一个目录
        File path = new File(pathbase);
        // If mkdirs fails, later opens throw FileNotFoundException, which writeToFile catches and
        // prints.
        if (!path.exists()) {
            path.mkdirs();
        }
        // Written after logPath is set so the session banner reaches the file as well as logcat.
        LogToFile.i(LogToFile.TAG, "Start app ...");
        LogToFile.i(LogToFile.TAG, "+++++++++++++ " + fmt.format(new Date()) + " +++++++++++++");
    }

    public static void d(String tag, String text) {
        writeToFile(DEBUG, tag, text);
    }

    public static void d(String tag, byte[] bytes) {
        if (LOGGED) {
            // Logs the array's contents; a null array logs an empty message.
            String temp = bytes != null ? Arrays.toString(bytes) : "";
            writeToFile(DEBUG, tag, temp);
        }
    }

    public static void i(String tag, String text) {
        if (LOGGED) {
            writeToFile(INFO, tag, text);
        }
    }

    public static void i(String tag, byte[] bytes) {
        if (LOGGED) {
            String temp = bytes != null ? Arrays.toString(bytes) : "";
            writeToFile(INFO, tag, temp);
        }
    }

    public static void e(String tag, String text) {
        if (LOGGED) {
            writeToFile(ERROR, tag, text);
        }
    }

    public static void e(String tag, byte[] bytes) {
        if (LOGGED) {
            String temp = bytes != null ? Arrays.toString(bytes) : "";
            writeToFile(ERROR, tag, temp);
        }
    }


    private static void writeToFile(char type, String tag, String text) {
        if (type == ERROR) {
            Log.e(tag, "[" + type + "] " + text);
        } else {
            Log.d(tag, "[" + type + "] " + text);
        }

        if (logPath == null) {
            Log.e(TAG, "logPath未初始化");
            return;
        }
        BufferedWriter bufferedWriter = null;
        FileOutputStream fos = null;
        try {
            String info = "[" + type + "] (" + Utils.formatTime(System.currentTimeMillis()) + ") <" + tag + ">  ##" + text + "##\n";
            // Append mode keeps earlier sessions and recreates the file if deleteFile removed it.
            fos = new FileOutputStream(logPath, true);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fos));
            bufferedWriter.write(info);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Close errors are only printed, so logging never throws to its caller.
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 删除文件
     */
    public static boolean deleteFile() {
        // Returns false before init or when the delete fails.
        if (logPath != null) {
            File file = new File(logPath);
            return file.delete();
        } else {
            return false;
        }
    }

    public static String getLogPath() {
        return logPath;
    }

}
