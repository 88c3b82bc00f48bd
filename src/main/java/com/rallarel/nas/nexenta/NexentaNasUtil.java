/*
 * Logs into a Nexenta NAS over HTTP or HTTPS by posting its web login form. connectToNas builds
 * the base URL and a new server record, then calls updateNas. updateNas encodes the stored
 * credentials into a form body and hands it to sendPostRequest at the /login path. sendPostRequest
 * writes the body, scans the reply for the catalog's incorrect-credentials message, and turns that
 * message, an HTTP 403 or other I/O failures into NasException. updateNas marks the record as up
 * only when the post returns normally.
 */
package com.rallarel.nas.nexenta;

import com.rallarel.common.net.UriHelper;
import com.rallarel.nas.NasException;
import com.rallarel.nas.NasServer;
import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public abstract class NexentaNasUtil {
	
	/**
	 * If the login throws, the NasException propagates and no record is returned.
	 */
	public static NexentaNas connectToNas(String ipAddress, int port,final String userName, final String userPassword, boolean useHttps) throws NasException {
		String url = null;
		if(useHttps) {
			url = UriHelper.getHttpsUrlAsString(ipAddress, port);
		} else {
			url = UriHelper.getHttpUrlAsString(ipAddress, port);
		}
		
		// Logs the user name but not the password.
		if(SaUtil.doLog()){SaUtil.log("\tConnect to NAS [IP: "+ipAddress+"] [Port: "+port+"] [UseHttp: "+useHttps+"] [User: "+userName+"] [URL: "+url+"]", ipAddress);}

		NexentaNas nas = new NexentaNas();
		nas.setAttribute(NasServer.ATTRIndex_HostIpAddress, ipAddress);
		nas.setAttribute(NasServer.ATTRIndex_PortNumber, port);
		nas.setAttribute(NasServer.ATTRIndex_UserName, userName);
		nas.setAttribute(NasServer.ATTRIndex_UserPassword, userPassword);		
		nas.setAttribute(NasServer.ATTRIndex_Url, url);
		
		NexentaNasUtil.updateNas(nas);
		
		return nas;
	}
	
	/**
	 * Reads the URL, IP and credentials from the record, so they must already be set. Name becomes
	 * the IP before the login, so it changes even when the login fails.
	 */
	public static void updateNas(NexentaNas nas)  throws NasException {
		String url = nas.getAttributeString(NasServer.ATTRIndex_Url);
		String ip = nas.getAttributeString(NasServer.ATTRIndex_HostIpAddress);
		nas.setAttribute(NasServer.ATTRIndex_Name, ip);
		
		if(SaUtil.doLog()){SaUtil.log("\tUpdate NAS Information [URL: "+url+"]", ip);}	

		String loginAttrs,hideLoginAttrs;
		try {
			// URLEncoder escapes characters such as & and = so the credentials cannot split the
			// form fields. hideLoginAttrs is the same body with the password masked and is used
			// only for logging.
			loginAttrs = 
					"_nmv_username_=" + URLEncoder.encode(nas.getAttributeString(NasServer.ATTRIndex_UserName), "UTF-8") +
					"&_nmv_password_=" + URLEncoder.encode(nas.getAttributeString(NasServer.ATTRIndex_UserPassword), "UTF-8") +				
					"&_nmv_login_=submit"+
			"&return_url=/status/";
			
			hideLoginAttrs = 
					"_nmv_username_=" + URLEncoder.encode(nas.getAttributeString(NasServer.ATTRIndex_UserName), "UTF-8") +
					"&_nmv_password_=" + "****************************" +				
					"&_nmv_login_=submit"+
			"&return_url=/status/";
			
		} catch (UnsupportedEncodingException e1) {
			// Every Java platform must support UTF-8, so this unencoded fallback is not expected
			// to run.
			e1.printStackTrace();
			loginAttrs = 
					"_nmv_username_=" + nas.getAttributeString(NasServer.ATTRIndex_UserName) +
					"&_nmv_password_=" + nas.getAttributeString(NasServer.ATTRIndex_UserPassword) +				
					"&_nmv_login_=submit"+
					"&return_url=/status/";
				
			hideLoginAttrs = 
					"_nmv_username_=" + nas.getAttributeString(NasServer.ATTRIndex_UserName) +
					"&_nmv_password_=" + "****************************" +				
					"&_nmv_login_=submit"+
					"&return_url=/status/";
				
		}

		String loginUrl = url+"/login";
		
		if(SaUtil.doLog()){SaUtil.log("\tSend Http Post to log into NAS Server [URL: "+loginUrl+"] [Attrs: "+hideLoginAttrs+"]", ip);}	
		// Success is shown by the absence of an exception, not by the returned text.
		sendPostRequest(loginUrl, loginAttrs);
		
		
		nas.setAttribute(NasServer.ATTRIndex_Status, true);
		nas.setAttribute(NasServer.ATTRIndex_StatusString, "");
	}	
		
	/**
	 * Returns the reply body with each line ended by CRLF. Throws NasException for a bad URL, an
	 * unknown host, a 403 reply, other I/O errors or a page that contains the
	 * incorrect-credentials message.
	 */
	private static String sendPostRequest(String endpoint, String requestParameters) throws NasException 
	{

		// The form goes in the request body, so the password stays out of the URL.
		BufferedReader rd = null;
		StringBuffer sb = new StringBuffer();
		try {			
			URL url = new URL(endpoint);
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body must be written and closed before getInputStream, which sends the request
			// and waits for the reply.
			OutputStream out = conn.getOutputStream();
			out.write(requestParameters.getBytes("UTF-8"));
			out.close();
		    rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    
		    String line;
		    boolean loginError = false;
		    while ((line = rd.readLine()) != null) {
		    	sb.append(line).append("\r\n");
		    	
		    	// A failed login is reported in the page body, so look for the incorrect-credentials message.
		    	if(line.contains(OsMessageCatalog.getMessage("OS_InCorrectCredentials"))) {
		    		loginError = true;
		    	}
		    }
		    rd.close();
		    
		    if(loginError) {
		    	throw new NasException(OsMessageCatalog.getMessage("OS_ErrorConnectingToNasServer", endpoint));
		    }
		    
		} catch (MalformedURLException e) {			
			// MalformedURLException and UnknownHostException are subclasses of IOException, so
			// they must be caught before the general IOException handler.
			throw new NasException(OsMessageCatalog.getMessage("OS_MalformedUrlExceptionConnectingToNasServer", endpoint));
		} catch (UnknownHostException e) {			
			throw new NasException(OsMessageCatalog.getMessage("OS_UnknownHostExceptionConnectingToNasServer", endpoint));
		} catch (IOException e) {
			
			
			// HttpURLConnection reports error status codes through an IOException whose message
			// contains the code. String.valueOf turns a null message into the text "null", so the
			// check cannot throw.
			if(String.valueOf(e.getMessage()).indexOf("HTTP response code: 403") > 0){
				throw new NasException(OsMessageCatalog.getMessage("OS_ErrorConnectingToNasServer", endpoint));				
			} else {
				e.printStackTrace();
				throw new NasException(OsMessageCatalog.getMessage("OS_IoExceptionConnectingToNasServer", endpoint, e.toString()));
			}
		} finally {
			// Closes the reader when an exception interrupts reading. A second close after the
			// normal one has no effect, and close errors are dropped.
			if(rd != null) {
				try {
					rd.close();
				} catch (IOException e) {}				
			}
		}
		
		return sb.toString();
	}	
}
