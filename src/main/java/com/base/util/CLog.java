/*
 * Static logging front end that writes to logcat and, at debug, error and verbose levels, also
 * appends to a file. Every output method checks the application's debug flag first, so nothing is
 * logged while it is off. Overloads without a tag use the application name as the tag. Overloads
 * that take an int treat it as a string resource id and resolve it through a context fetched
 * lazily from the application. File output starts only after setFileName has created the file.
 */
package com.base.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.base.application.CApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log类
 */
public class CLog
{


    private static final String ms_sTAG = CApplication.getInstance().getAppName();
    private static Context context;


    private CLog() {}

    private static Context getContext()
    {
        // The context is taken from the application singleton on the first resource lookup and
        // then reused.
        if(null == context)
        {
            context = CApplication.getInstance().getContext();
        }
        return context;
    }

    private static File logFile = null;

    // Log 持久化(存到文件中)
    public static void setFileName(String fileName) {
        // Any existing file with this name in the external storage root is deleted, so each call
        // starts an empty log. If creation fails, the stack trace is printed and appendLog later
        // skips writing because the file does not exist.
        File path = Environment.getExternalStorageDirectory();
        logFile = new File(path, fileName);
        if (logFile.exists()) {
            logFile.delete();
        }
        try {
            logFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file in append mode for each line and closes it right after. Each line holds the
     * time, process id, thread id, the application's class name, the tag and the text, separated
     * by four spaces. I/O errors are printed and the line is dropped.
     */
    private static void appendLog(String tag, String text) {
        if (logFile != null && logFile.exists()) {
            try {
                BufferedWriter buff = new BufferedWriter(new FileWriter(
                        logFile, true));
                buff.append(new SimpleDateFormat("HH:mm:ss").format(new Date()) + "    " + android.os.Process.myPid() + "    "
                        + android.os.Process.myTid() + "    "
                        + CApplication.getInstance().getClass().getSimpleName() + "    " + tag
                        + "    " + text);
                buff.newLine();
                buff.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void i(String msg)
    {
        i(ms_sTAG, msg);
    }

    public static void d(String msg)
    {
        d(ms_sTAG, msg);
    }

    public static void e(String msg)
    {
        e(ms_sTAG, msg);
    }

    public static void v(String msg)
    {
        v(ms_sTAG, msg);
    }


    public static void e(int msg)
    {
        e(ms_sTAG, msg);
    }

    public static void i(int msg)
    {
        i(ms_sTAG, msg);
    }

    public static void d(int msg) {
        d(ms_sTAG, msg);
    }

    public static void v(int msg)
    {
        v(ms_sTAG, msg);
    }

    //字符串资源ID转为文字后输出
    public static void i(String tag,int message)
    {
        i(tag, getContext().getResources().getString(message));
    }


    public static void d(String tag, int message)
    {
        d(tag, getContext().getResources().getString(message));
    }

    public static void e(String tag,int message)
    {
        e(tag, getContext().getResources().getString(message));
    }

    public static void v(String tag, int message)
    {
        v(tag, getContext().getResources().getString(message));
    }

    //调试模式下输出字符串
    public static void i(String tag, String msg)
    {
        // The info level goes only to logcat, unlike d, e and v, which also call appendLog.
        if (CApplication.getInstance().getIsOpenDebugMode())
        {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg)
    {
        if (CApplication.getInstance().getIsOpenDebugMode())
        {
            Log.d(tag, msg);
            appendLog(tag, msg);
        }
    }

    public static void e(String tag, String msg)
    {
        if (CApplication.getInstance().getIsOpenDebugMode())
        {
            Log.e(tag, msg);
            appendLog(tag, msg);
        }
    }

    public static void v(String tag, String msg)
    {

        if (CApplication.getInstance().getIsOpenDebugMode())
        {
            Log.v(tag, msg);
            appendLog(tag, msg);
        }
    }
}
