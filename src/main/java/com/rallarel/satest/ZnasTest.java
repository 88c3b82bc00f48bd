/*
 * Command-line test that turns on debug logging, sets up HTTPS certificate trust and then connects
 * to a Nexenta NAS at the given address and port. Arguments 1 and 2 replace address and port, and
 * 3 and 4 replace user and password. HTTPS stays off because https is never changed.
 */
package com.rallarel.satest;

import com.rallarel.common.util.Util;
import com.rallarel.nas.nexenta.NexentaNasUtil;
import com.rallarel.sacommon.SaUtil;

public class ZnasTest
{

    private static String ip = "nas-host.example";
    private static String password = "<password>";
    private static String user = "admin";
    private static boolean https = false;
    private static int port = 2000;


    public static void main(String args[])
    {
        if (args.length >= 2)
        {
            ip = args[0];
            // The port is parsed outside any try, so a non-numeric value throws out of main.
            port = Integer.parseInt(args[1]);
        }
        if (args.length >= 4)
        {
            user = args[2];
            password = args[3];
        }
        SaUtil.setDebug(true);
        try
        {
            Util.trustHttpsCertificates();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // If certificate setup fails, no connection is tried.
            return;
        }
        try
        {
            NexentaNasUtil.connectToNas(ip, port, user, password, https);
        }
        catch (Exception ex)
        {
            // A failed connection is printed as both a stack trace and a one-line message, and
            // then main ends.
            ex.printStackTrace();

            System.out.println(ex.toString());
        }
        
    }

}
