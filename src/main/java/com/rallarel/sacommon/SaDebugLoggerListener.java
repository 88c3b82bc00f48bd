/*
 * Callback that receives debug log messages and reports whether logging is wanted.
 */
package com.rallarel.sacommon;

public interface SaDebugLoggerListener
{
    public void debugLog(String message, String server, int logType);
    public boolean doLog();
}
