/*
 * Formats a count of megabytes as readable text, scaling it to GB or TB with two decimals through
 * one shared DecimalFormat.
 */
package com.rallarel.sacommon;

public class OsGlobals 
{
    public static final long   BYTES_TO_MB = 1048576l;

    private static final java.text.DecimalFormat decFormat = new java.text.DecimalFormat("#############0.00");
    /**
     * Method used to convert MB to String
     */
    public static String mbToString(long iMBytes)
    {
        // Both thresholds are in MB: 1572864 reaches BYTES_TO_MB and gives "1.50 TB", 2048 gives
        // "2.00 GB", and 500 stays "500 MB".
        if (iMBytes >= BYTES_TO_MB)
        {
            double val  = iMBytes / (1024 * 1024.0);
            return decFormat.format(val) + " TB";
        }
        else if (iMBytes >= 1024)
        {
            double val  = iMBytes / (1024.0);
            return decFormat.format(val) + " GB";
        }
        return iMBytes+ " MB";
    }
    
    
}
