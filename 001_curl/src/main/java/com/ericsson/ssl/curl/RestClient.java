/*
 * Sends one HTTPS PUT request with a JSON body from the command line, using a client certificate,
 * and prints the response status and body. The main method points the JVM's default SSL key store
 * and trust store at files on disk, checks three arguments (host with optional port, path, request
 * body), builds the URL, writes the body, then reads the reply.
 */
package com.ericsson.ssl.curl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class RestClient {
    public static void main(String args[]){
        //Set with appropriate keystore and trustore path.
        System.setProperty("javax.net.ssl.keyStore","/var/lib/nobody/client_auth_keystore.jks");
        System.setProperty("javax.net.ssl.keyStorePassword", "<keystore-password>");
        System.setProperty("javax.net.ssl.trustStore","/var/lib/nobody/cms_truststore.jks");
        System.setProperty("javax.net.ssl.trustStorePassword","<keystore-password>");
        
        // Extra arguments beyond the third are ignored.
        if(args.length < 3) {
        	System.out.println("Invalid number of arguments provided");
        	System.out.println("Usage:");
        	System.out.println("curl-client [host:port] [url] [requestData]");
        	return;
        }
        
        String data = "";
        String host = "";
        String path = "";
        
        // Blank or whitespace-only values are rejected, but an accepted value is kept untrimmed.
        if(args[0] != null && args[0].trim().length() > 0) {
        	host = args[0];
        } else {
        	System.out.println("Invalid host parameter");
        	return;
        }
        
        if(args[1] != null && args[1].trim().length() > 0) {
        	path = args[1];
        } else {
        	System.out.println("Invalid url parameter");
        	return;
        }
        
        if(args[2] != null && args[2].trim().length() > 0) {
        	data = args[2];
        } else {
        	System.out.println("Invalid request data parameter");
        	return;
        }
        
        try {
        	URL url = new URL("https://" + host + "/" + path);
			HttpURLConnection httpCon = (HttpURLConnection) url
			        .openConnection();
			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("PUT");
			httpCon.setRequestProperty(
			        "Content-Type", "application/json");
			httpCon.setRequestProperty("Accept", "application/json");
			OutputStreamWriter out = new OutputStreamWriter(
			        httpCon.getOutputStream());
			out.write(data);
			out.close();
			// The connection is already open from getOutputStream, so this call has no further
			// effect.
			httpCon.connect();
			
			// For a 4xx or 5xx status this throws, so control goes to the catch and no status is
			// printed.
			BufferedReader in = new BufferedReader(
				    new InputStreamReader(httpCon.getInputStream()));
			String temp = null;
			StringBuilder sb = new StringBuilder();
			while((temp = in.readLine()) != null){
			    // Line breaks in the body are replaced by single spaces, leaving a trailing space.
			    sb.append(temp).append(" ");
			}
			
			System.out.println("Response status: " + httpCon.getResponseCode());
			System.out.println("Response body: "+ sb.toString());
	        in.close(); 
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
}
