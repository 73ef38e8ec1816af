/*
 * Sends form-encoded parameters over HTTP and returns only the last line of the response body.
 * sendPOST writes the pairs as the request body, while sendGET appends them to the URL as a query
 * string. Both build the pairs with toParamString and read the reply with readLastLine.
 */
package com.nornevio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class RequestSender {
	
	public static String sendPOST(String hosturl, Map<String, String> param) throws IOException{
		URL url = new URL(hosturl);
		URLConnection connection = url.openConnection();
		((HttpURLConnection)connection).setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);
		
		String paramStr = toParamString(param);
		
		// Uses the platform default charset, but the encoded body holds only ASCII characters.
		OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
		try {
			out.write(paramStr);
		} finally {
			out.close();
		}
		
		// getInputStream throws IOException on an HTTP error status, which the callers treat as
		// failure.
		return readLastLine(connection);
	}
	
	public static String sendGET(String hosturl, Map<String, String> param) throws IOException{
		URL url = new URL(new StringBuilder(hosturl).append("?").append(toParamString(param)).toString());
		URLConnection connection = url.openConnection();
		((HttpURLConnection)connection).setRequestMethod("GET");
		connection.setDoInput(true);
		
		return readLastLine(connection);
	}
	
	/**
	 * Joins key=value pairs with &, URL-encoding values as UTF-8 but not keys, then drops the
	 * trailing &. For example a=1 and b=x y give a=1&b=x+y, in the order the map iterates.
	 */
	private static String toParamString(Map<String, String> param) throws IOException{
		StringBuffer toSend = new StringBuffer();
		for(String key : param.keySet()){
			toSend.append(key).append("=").append(URLEncoder.encode(param.get(key), "UTF-8")).append("&");
		}
		return toSend.substring(0, toSend.length() - 1);
	}
	
	/**
	 * Returns null for an empty body; earlier lines are discarded, so callers compare only the
	 * last one, such as success.
	 */
	private static String readLastLine(URLConnection connection) throws IOException{
		String result = null;
		
		// 只保留响应的最后一行
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		try {
			String reply;
			while((reply = in.readLine()) != null){
				result = reply;
			}
		} finally {
			in.close();
		}
		return result;
	}
}
