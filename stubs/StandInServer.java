/*
 * Stand-in for the two servers UDo talks to, which can't be had here: the study site's update
 * files (GET https://studydesk.example/android/latest.json and /android/UDo-<versionCode>.apk)
 * and the alerts service (POST https://service.example/v1/alerts/inbox). One HTTPS server on
 * 127.0.0.1:443 answers both from the release and the sessions it is given; runs point both
 * names at this machine with a hosts file and trust its certificate (see pom.xml).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer implements AutoCloseable {
  private final HttpsServer server;
  private final Map<String, List<JSONObject>> sessions = new ConcurrentHashMap<>();
  private volatile File apk;
  private volatile int versionCode;
  private volatile String versionName;

  /** Serves with the key pair that the build made in the folder named by udo.android. */
  public StandInServer() throws Exception {
    char[] password = "standin".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(System.getProperty("udo.android"), "standin.p12"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::answer);
    server.start();
  }

  /** The build that latest.json announces and UDo-<versionCode>.apk serves. */
  public void release(File apk, int versionCode, String versionName) {
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.apk = apk;
  }

  /** A session token and its events, each {seq, proposal, title, body}. */
  public void session(String token, JSONObject... events) { sessions.put(token, List.of(events)); }

  public void forget(String token) { sessions.remove(token); }

  private void answer(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
    byte[] body = null;
    int status = 404;
    try (InputStream request = exchange.getRequestBody()) {
      File release = apk;
      if ("GET".equals(method) && release != null && path.equals("/android/latest.json")) {
        String sha256 = HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(release.toPath())));
        body = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("sha256", sha256).toString().getBytes(StandardCharsets.UTF_8);
      } else if ("GET".equals(method) && release != null && path.equals("/android/UDo-" + versionCode + ".apk")) {
        body = Files.readAllBytes(release.toPath());
      } else if ("POST".equals(method) && path.equals("/v1/alerts/inbox")) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        List<JSONObject> events = authorization == null || !authorization.startsWith("Bearer ")
            ? null : sessions.get(authorization.substring(7));
        if (events == null) status = 401;
        else {
          long since = new JSONObject(new String(request.readAllBytes(), StandardCharsets.UTF_8)).getLong("since");
          List<JSONObject> newer = events.stream().filter(e -> e.optLong("seq") > since)
              .sorted(Comparator.comparingLong(e -> e.optLong("seq"))).collect(Collectors.toList());
          body = new JSONObject().put("events", new JSONArray(newer)).toString().getBytes(StandardCharsets.UTF_8);
        }
      }
    } catch (Exception failure) {
      status = 400;
      body = null;
    }
    if (body != null) status = 200;
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    exchange.close();
  }

  @Override public void close() { server.stop(0); }
}
