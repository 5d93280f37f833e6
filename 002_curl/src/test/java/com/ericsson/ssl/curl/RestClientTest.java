/*
 * Runs RestClient's main against two loopback EchoServers started once for the class, one HTTPS
 * with client certificates and one plain HTTP, and asserts on what main prints. Main leaves its
 * requests running on threads named do-request-thread-, so the capture helper joins them before
 * restoring System.out. The tests cover argument checks, a single-host JSON PUT, a plain-HTTP GET
 * with custom headers, and a comma-separated host list.
 */
package com.ericsson.ssl.curl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ericsson.ssl.curl.stubs.EchoServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestClientTest {
  private static int httpsPort;
  private static int httpPort;

  @BeforeAll
  static void startServers() throws Exception {
    httpsPort = EchoServer.start(0, true).getAddress().getPort();
    httpPort = EchoServer.start(0, false).getAddress().getPort();
  }

  // Captures what main prints, waiting for the request threads that it leaves running.
  private static String run(String... args) throws InterruptedException {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      RestClient.main(args);
      // The snapshot holds only live threads, and join returns at once for one that has just
      // ended, so this waits only on requests still in flight.
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread.getName().startsWith("do-request-thread-")) {
          thread.join();
        }
      }
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  void rejectsMissingOrBlankArguments() throws Exception {
    assertTrue(run("localhost:1", "items").contains("curl-client [host:port] [url] [requestData]"));
    assertEquals("Invalid host parameter", run(" ", "items", "{}").trim());
    assertEquals("Invalid url parameter", run("localhost:1", " ", "{}").trim());
  }

  @Test
  void putsJsonToOneHostOverHttps() throws Exception {
    String host = "localhost:" + httpsPort;
    String output = run(host, "api/items", "{\"name\":\"a\"}");
    assertTrue(
        output.startsWith("Response status: 200 from " + host + "\nResponse body: PUT /api/items "),
        output);
    assertTrue(output.contains("Content-type: application/json"), output);
    assertTrue(output.contains("body: {\"name\":\"a\"}  from " + host), output);
  }

  @Test
  void sendsCustomMethodAndHeadersOverPlainHttp() throws Exception {
    String host = "localhost:" + httpPort;
    // The JDK server reports header names as X-a and X-b, and the second colon in 12:30 stays part
    // of the value.
    String output = run(host, "api/items", " ", "ssl-disable", "X-A:1,X-B:12:30", "GET");
    assertTrue(
        output.startsWith("Response status: 200 from " + host + "\nResponse body: GET /api/items "),
        output);
    assertTrue(output.contains("X-a: 1") && output.contains("X-b: 12:30"), output);
    assertFalse(output.contains("application/json"), output);
    assertTrue(output.contains(" body:   from " + host), output);
  }

  @Test
  void requestsEveryListedHost() throws Exception {
    String first = "localhost:" + httpsPort;
    String second = "127.0.0.1:" + httpsPort;
    String output = run(first + ", ," + second, "api/items", "{}");
    for (String host : new String[] {first, second}) {
      assertTrue(output.contains("Response status: 200 from " + host), output);
      assertTrue(output.contains("body: {}  from " + host), output);
      assertTrue(output.contains("Call 'api/items' on " + host + " cost: "), output);
    }
    // A split yields one more piece than there are matches, so this asserts exactly two responses
    // for three comma-separated entries, the blank middle one giving none.
    assertEquals(2, output.split("Response status").length - 1, output);
    assertTrue(output.contains("Total cost: "), output);
  }
}
