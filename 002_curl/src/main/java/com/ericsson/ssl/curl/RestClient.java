/*
 * Sends an HTTP or HTTPS request, PUT by default, to each of one or more hosts named on the
 * command line and prints each response status and body. main checks the argument count, parseArgs
 * turns the raw arguments into an Args record, and sslSetting sets the JVM-wide key and trust
 * store properties before any connection opens. With several hosts, each request runs on its own
 * thread and a latch lets main wait up to ten seconds before printing the total time; a single
 * host is called directly.
 */
package com.ericsson.ssl.curl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class RestClient {
  public static void main(String[] args) {
    long start = System.currentTimeMillis();

    try {
      if (args.length < 3) {
        System.out.println("Invalid number of arguments provided");
        System.out.println("Usage:");
        System.out.println("curl-client [host:port] [url] [requestData]");

        return;
      }

      Args parsedArgs = parseArgs(args);
      if (parsedArgs == null) {
        return;
      }

      if (parsedArgs.isSSL) {
        sslSetting();
      }

      int hostSize = parsedArgs.hosts.size();

      if (hostSize > 1) {
        // The latch counts one per host, and each thread counts down after its request even when
        // it failed, because doRequest catches its own exceptions.
        CountDownLatch downLatch = new CountDownLatch(hostSize);
        for (int i = 0; i < hostSize; i++) {
          String host = parsedArgs.hosts.get(i);
          new Thread(
              () -> {
                doRequest(host, parsedArgs);
                downLatch.countDown();
                // Elapsed time is measured from program start, so each line shows time since
                // launch, not how long that one request took.
                System.out.printf(
                    "Call '%s' on %s cost: %dms.%n",
                    parsedArgs.path, host, System.currentTimeMillis() - start);
              },
              "do-request-thread-" + i)
              .start();
        }
        // Waits at most ten seconds, and the result is not checked, so the total can print while
        // requests are still running.
        downLatch.await(10, TimeUnit.SECONDS);
        System.out.printf("Total cost: %dms.%n", System.currentTimeMillis() - start);
      } else {
        doRequest(parsedArgs.hosts.get(0), parsedArgs);
      }

    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }

  private static void doRequest(String host, Args args) {
    try {
      URL url =
          args.isSSL
              ? new URL("https://" + host + "/" + args.path)
              : new URL("http://" + host + "/" + args.path);

      HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
      httpCon.setDoOutput(true);
      httpCon.setRequestMethod(args.method == null ? "PUT" : args.method);
      // Custom headers replace both JSON defaults rather than adding to them.
      if (args.headers != null) {
        setHeader(httpCon, args.headers);
      } else {
        httpCon.setRequestProperty("Content-Type", "application/json");
        httpCon.setRequestProperty("Accept", "application/json");
      }

      // A body is written only when data is not blank.
      if (args.data != null && !"".equals(args.data.trim())) {
        OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream());
        out.write(args.data);
        out.close();
      }
      httpCon.connect();

      BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));

      String temp = null;
      StringBuilder sb = new StringBuilder();
      // Lines are joined with one space each, so the body prints on one line with a trailing
      // space.
      while ((temp = in.readLine()) != null) {
        sb.append(temp).append(" ");
      }
      in.close();

      System.out.println("Response status: " + httpCon.getResponseCode() + " from " + host);
      System.out.println("Response body: " + sb.toString() + " from " + host);
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
    }
  }

  // Client key store and trust store used for the HTTPS connections.
  private static void sslSetting() {
    // These are process-wide properties, so they must be set before the first HTTPS connection is
    // made.
    System.setProperty("javax.net.ssl.keyStore", "/var/lib/nobody/client_auth_keystore.jks");
    System.setProperty("javax.net.ssl.keyStorePassword", "<keystore-password>");
    System.setProperty("javax.net.ssl.trustStore", "/var/lib/nobody/cms_truststore.jks");
    System.setProperty("javax.net.ssl.trustStorePassword", "<keystore-password>");
  }

  private static Args parseArgs(final String[] args) {
    Args result = new Args();

    if (args[0] == null || args[0].trim().length() <= 0) {
      System.out.println("Invalid host parameter");
      return null;
    }
    // Hosts are comma-separated and blank entries are dropped, e.g. "a:1, ,b:2" gives [a:1, b:2].
    final String[] split = args[0].split(",");
    result.hosts =
        Arrays.stream(split).map(String::trim).filter(e -> !e.isEmpty()).collect(Collectors.toList());

    if (args[1] == null || args[1].trim().length() <= 0) {
      System.out.println("Invalid url parameter");
      return null;
    }
    result.path = args[1];

    result.data = args[2];

    // Only the exact text "ssl-disable" switches to plain HTTP; any other fourth argument keeps
    // HTTPS.
    if (args.length > 3 && "ssl-disable".equals(args[3])) {
      result.isSSL = false;
    }

    // Blank header or method arguments leave the field null, so doRequest falls back to its
    // defaults.
    if (args.length > 4 && args[4].trim().length() > 0) {
      result.headers = args[4];
    }

    if (args.length > 5 && args[5].trim().length() > 0) {
      result.method = args[5];
    }

    return result;
  }

  private static void setHeader(final HttpURLConnection conn, final String headers) {
    // Items are split on every comma, so a header value cannot itself contain a comma.
    final List<String> items =
        Arrays.stream(headers.split(",")).map(String::trim).filter(e -> !e.isEmpty()).collect(Collectors.toList());

    for (String item : items) {
      // Each header item has the form "key:value", split at the first colon only; an item with
      // no colon is sent with an empty value.
      String[] split = item.split(":", 2);
      String key = split[0];
      String value = split.length > 1 ? split[1] : "";
      conn.setRequestProperty(key, value);
    }
  }

  /**
   * isSSL starts true; headers and method stay null unless given on the command line.
   */
  private static class Args {
    String data;
    List<String> hosts;
    String path;
    boolean isSSL = true;
    String headers;
    String method;
  }
}
