// Stand-in for the REST server that curl-client is pointed at; it is not that service. It listens
// on loopback only and answers every request with 200 and what it received: the method and path,
// the request headers and the body. Over HTTPS it requires a client certificate and, when missing,
// makes the key store and trust store that RestClient names, with the JDK's keytool.
// Start: java stubs/EchoServer.java PORT [ssl-disable]
package com.ericsson.ssl.curl.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class EchoServer {
  // The paths and password that RestClient sets.
  static final String KEY_STORE = "/var/lib/nobody/client_auth_keystore.jks";
  static final String TRUST_STORE = "/var/lib/nobody/cms_truststore.jks";
  static final String PASSWORD = "<keystore-password>";

  public static void main(String[] args) throws Exception {
    boolean ssl = !(args.length > 1 && "ssl-disable".equals(args[1]));
    HttpServer server = start(Integer.parseInt(args[0]), ssl);
    InetSocketAddress address = server.getAddress();
    System.out.printf(
        "Listening on %s://%s:%d%n",
        ssl ? "https" : "http", address.getHostString(), address.getPort());
  }

  /** Starts the server on a loopback port (0 picks a free one); HTTPS makes the stores first. */
  public static HttpServer start(int port, boolean ssl) throws Exception {
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    HttpServer server;
    if (ssl) {
      makeStores();
      HttpsServer https = HttpsServer.create(address, 0);
      https.setHttpsConfigurator(
          new HttpsConfigurator(sslContext()) {
            @Override
            public void configure(HttpsParameters params) {
              SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
              parameters.setNeedClientAuth(true);
              params.setSSLParameters(parameters);
            }
          });
      server = https;
    } else {
      server = HttpServer.create(address, 0);
    }
    server.createContext("/", EchoServer::echo);
    server.start();
    return server;
  }

  private static void echo(HttpExchange exchange) throws IOException {
    StringBuilder sb = new StringBuilder(exchange.getRequestMethod());
    sb.append(' ').append(exchange.getRequestURI()).append('\n');
    for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
      String values = String.join(", ", header.getValue());
      sb.append(header.getKey()).append(": ").append(values).append('\n');
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    InputStream in = exchange.getRequestBody();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) {
      body.write(buffer, 0, n);
    }
    sb.append("body: ").append(new String(body.toByteArray(), StandardCharsets.UTF_8));
    byte[] answer = sb.toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }

  // One key pair for localhost in the key store, its certificate in the trust store; the server and
  // the client both use these two stores.
  private static void makeStores() throws Exception {
    File keyStore = new File(KEY_STORE);
    File trustStore = new File(TRUST_STORE);
    if (keyStore.exists() && trustStore.exists()) {
      return;
    }
    keyStore.getParentFile().mkdirs();
    keyStore.delete();
    trustStore.delete();
    File cert = File.createTempFile("localhost", ".cer");
    keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", KEY_STORE);
    keytool("-exportcert", "-alias", "localhost", "-file", cert.getPath(), "-keystore", KEY_STORE);
    keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", cert.getPath(),
        "-keystore", TRUST_STORE);
    cert.delete();
  }

  private static void keytool(String... args) throws Exception {
    String[] command = new String[args.length + 3];
    command[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, command, 1, args.length);
    command[args.length + 1] = "-storepass";
    command[args.length + 2] = PASSWORD;
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
      throw new IOException("keytool " + args[0] + " failed");
    }
  }

  private static SSLContext sslContext() throws Exception {
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(load(KEY_STORE), PASSWORD.toCharArray());
    TrustManagerFactory trust =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(load(TRUST_STORE));
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    return context;
  }

  private static KeyStore load(String path) throws Exception {
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(path)) {
      store.load(in, PASSWORD.toCharArray());
    }
    return store;
  }
}
