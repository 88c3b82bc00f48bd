/*
 * Static debug logging shared by the whole process: a debug flag prints timestamped messages to
 * standard output, and an optional registered listener is also handed each message. doLog tells
 * callers whether either output is active, so they can skip building costly messages.
 */
package com.rallarel.sacommon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaUtil
{
    private static boolean debug = false;
    
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS", Locale.US);
    
    private static SaDebugLoggerListener logListener;
    
    public static boolean doLog()
    {
        // The flag wins on its own; without it, a null listener or one whose doLog is false gives
        // false.
        if (debug)
        {
            return true;
        }
        else if (logListener != null && logListener.doLog())
        {
            return true;
        }
        return false;
    }
    public static void log(String message, String server)
    {
        // Default level 1 reaches the listener as logType 3.
        log(message, server, 1);
    }
    
    public static void log(String message, String server, int level)
    {
        // Only the console path depends on the flag, and only it adds a timestamp.
        if (debug)
        {
            final String timeStr = DATE_FORMAT.format(new Date(System.currentTimeMillis()));
            
            System.out.println("[" + timeStr + "]--- SaApi Debug ---" +message);
        }
        // The listener gets the message even when debug is off and without consulting its own
        // doLog; levels shift by 2, so level 1 arrives as 3.
        if (logListener != null)
        {
            logListener.debugLog(message, server, level + 2);
        }
    }

    public static SaDebugLoggerListener getLogListener() {
        return logListener;
    }

    public static void setLogListener(SaDebugLoggerListener aLogListener) {
        logListener = aLogListener;
    }

    public static boolean isDebug()
    {
        return debug;
    }

    public static void setDebug(boolean db)
    {
        debug = db;
    }


}
