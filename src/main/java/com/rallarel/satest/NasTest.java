/*
 * Command-line check that connects to a NAS server's IPMI interface, reads its information and
 * prints it together with every threshold alert, repeating this 400 times. Arguments 1 and 2
 * replace the server name and IP, and arguments 3 and 4 replace user and password. The first
 * failed read stops all remaining runs, and any exception ends the program after printing it.
 */
package com.rallarel.satest;

import com.rallarel.common.util.Util;
import com.rallarel.nas.IpmiNasServer;
import com.rallarel.nas.IpmiNasThresholdObject;
import com.rallarel.nas.IpmiNasUtil;
import com.rallarel.sacommon.SaUtil;

import java.util.ArrayList;

public class NasTest
{

    /**
     * These defaults hold until main overwrites them from the arguments.
     */
    private static String serverName = "NasTest";
    private static String ipmiIp = "203.0.113.25";
    private static String password = "<password>";
    private static String user = "root";
    
    /**
     * Number of reads per run; only the last result is kept, so with 1 there is a single read and
     * no sleep.
     */
    private static final int getCount = 1;


    public static void main(String args[])
    {
        try
        {
            // Two or three arguments change only name and IP; user and password need all four.
            if (args.length >= 2)
            {
                serverName = args[0];
                ipmiIp = args[1];
            }
            if (args.length >= 4)
            {
                user = args[2];
                password = args[3];
            }
            for (int run = 0; run < 400; run++)
            {
                // Debug on makes SaUtil print its messages to the console during the read.
                SaUtil.setDebug(true);
                System.out.println("Testing connection to NAS Server [Server: "+ serverName+"] [IPMI IP Address: "+ ipmiIp+"]");

                // A new utility object is built on every run, so no connection state carries
                // between runs.
                IpmiNasUtil nasUtil = new IpmiNasUtil(serverName, ipmiIp, user, password);

                IpmiNasServer nasServer = null;
                for (int i = 0; i < getCount; i++)
                {
                    // The 30-second pause falls only between repeated reads, never before the
                    // first.
                    if (i >  0)
                    {
                        Util.sleepInSeconds(30L);
                    }
                    nasServer = nasUtil.getNasInformation();
                }
                
                // A null result is reported through the utility's error string, and return ends
                // every later run too.
                if (nasServer == null)
                {
                    System.out.println("Error getting NAS Server Information: "+ nasUtil.getErrorString());
                    return;
                }


                System.out.println("");
                System.out.println("NAS Server Information");
                System.out.println("====================================================================================");
                System.out.println(nasServer.toDebugString());

                // Each alert is printed with indent 1 under a header showing the alert count.
                ArrayList<IpmiNasThresholdObject> alertList = nasServer.getAllNasThreshold();

                System.out.println("");
                System.out.println("NAS Thresholds Alerts [Number: "+ alertList.size() +"]");
                System.out.println("====================================================================================");
                for (IpmiNasThresholdObject alert : alertList)
                {
                    System.out.println(alert.toDebugString(1));
                    System.out.println("");
                }  
            }

        }
        catch (Exception ex)
        {
            // An exception from any run ends the loop; both the stack trace and the short text are
            // printed.
            ex.printStackTrace();

            System.out.println(ex.toString());
        }
        
    }

}
