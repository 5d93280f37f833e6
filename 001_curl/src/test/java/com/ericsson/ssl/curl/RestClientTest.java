/*
 * Checks RestClient's command-line entry point by running main with System.out redirected into a
 * buffer and asserting on the printed text: missing or blank arguments print a usage line or an
 * error message, and a JSON PUT to a local HTTPS EchoServer is echoed back with its status, path,
 * content type and body.
 */
package com.ericsson.ssl.curl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ericsson.ssl.curl.stubs.EchoServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class RestClientTest {
  /**
   * System.out is restored in finally, so a main that throws still leaves later output going to
   * the console.
   */
  private static String run(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      RestClient.main(args);
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  void rejectsMissingOrBlankArguments() {
    assertTrue(run("localhost:1", "items").contains("curl-client [host:port] [url] [requestData]"));
    assertEquals("Invalid host parameter", run(" ", "items", "{}").trim());
    assertEquals("Invalid url parameter", run("localhost:1", " ", "{}").trim());
    assertEquals("Invalid request data parameter", run("localhost:1", "items", " ").trim());
  }

  @Test
  void putsJsonOverHttpsWithClientCertificate() throws Exception {
    // Port 0 lets the server pick a free loopback port, and true makes it HTTPS with a client
    // certificate required.
    int port = EchoServer.start(0, true).getAddress().getPort();
    String output = run("localhost:" + port, "api/items", "{\"name\":\"a\"}");
    assertTrue(output.startsWith("Response status: 200\nResponse body: PUT /api/items "), output);
    assertTrue(output.contains("Content-type: application/json"), output);
    assertTrue(output.contains("body: {\"name\":\"a\"}"), output);
  }
}
