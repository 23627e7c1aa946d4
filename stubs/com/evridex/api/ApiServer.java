// Stand-in for the app's REST API, a server that can't be had here: a small HTTPS server on
// localhost that answers from a data file (stubs/api/sample.json), keeps the changes sent to it
// and serves the artwork images and each episode's audio (a silent PCM WAV of its duration).
// Its certificate is the keystore named by javax.net.ssl.trustStore, which its clients trust.
package com.evridex.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
  /** Items per page of /v1/content: small, so a bulletin takes several pages. */
  static final int PAGE = 4;
  private static final Pattern CONTENT = Pattern.compile("/v1/content/(\\d+)(/full|/progress|/state)?");
  private static final Pattern AUDIO = Pattern.compile("/audio/(\\d+)\\.wav");
  /** Silent PCM: 8 kHz, mono, 8 bits (silence is 0x80). */
  private static final int BYTE_RATE = 8000;

  private final HttpsServer server;
  private final String token;
  private final File folder;
  private final JSONObject data;
  private final List<String> received = Collections.synchronizedList(new ArrayList<>());

  private ApiServer(HttpsServer server, String token, File dataFile) throws IOException, JSONException {
    this.server = server;
    this.token = token;
    this.folder = dataFile.getAbsoluteFile().getParentFile();
    this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
  }

  /** Starts serving on localhost; port 0 takes a free one. */
  public static ApiServer start(int port, String token, File dataFile) throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newFixedThreadPool(4));
    ApiServer api = new ApiServer(server, token, dataFile);
    server.createContext("/", api::handle);
    server.start();
    return api;
  }

  public String url() {
    return "https://localhost:" + server.getAddress().getPort();
  }

  /** Each request received, as "METHOD /path?query body". */
  public List<String> received() {
    return new ArrayList<>(received);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String query = exchange.getRequestURI().getRawQuery();
      received.add(method + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body));
      if (path.startsWith("/img/")) {
        File image = new File(new File(folder, "img"), new File(path.substring(5)).getName());
        if (!image.isFile()) {
          send(exchange, 404, null);
        } else {
          exchange.getResponseHeaders().set("Content-Type", "image/png");
          send(exchange, 200, Files.readAllBytes(image.toPath()));
        }
        return;
      }
      Matcher audio = AUDIO.matcher(path);
      if (audio.matches()) {
        audio(exchange, audio.group(1));
        return;
      }
      if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        send(exchange, 401, null);
        return;
      }
      synchronized (data) {
        api(exchange, method, path, query, body);
      }
    } catch (JSONException | RuntimeException error) {
      send(exchange, 400, null);
    }
  }

  private void api(HttpExchange exchange, String method, String path, String query, String body) throws IOException, JSONException {
    Matcher content = CONTENT.matcher(path);
    if ("GET".equals(method) && "/v1/feeds".equals(path)) {
      JSONArray feeds = new JSONArray();
      JSONArray all = data.getJSONArray("fuentes");
      for (int i = 0; i < all.length(); i++) {
        JSONObject feed = new JSONObject(all.getJSONObject(i).toString());
        int pending = 0;
        for (JSONObject item : items()) {
          if (item.getLong("fuente") == feed.getLong("id") && isPending(item, false)) pending++;
        }
        feed.put("url_imagen", absolute(feed));
        feeds.put(feed.put("pendientes", pending));
      }
      json(exchange, new JSONObject().put("data", feeds));
    } else if ("GET".equals(method) && "/v1/categories".equals(path)) {
      json(exchange, new JSONObject().put("data", data.getJSONArray("categorias")));
    } else if ("GET".equals(method) && "/v1/content".equals(path)) {
      list(exchange, params(query));
    } else if ("GET".equals(method) && "/v1/queue".equals(path)) {
      JSONArray queue = new JSONArray();
      JSONArray ids = data.getJSONArray("cola");
      for (int i = 0; i < ids.length(); i++) queue.put(render(item(ids.getLong(i))));
      json(exchange, new JSONObject().put("data", queue));
    } else if ("PUT".equals(method) && "/v1/queue".equals(path)) {
      JSONArray ids = new JSONObject(body).getJSONArray("contenido_ids");
      for (int i = 0; i < ids.length(); i++) {
        if (item(ids.getLong(i)) == null) {
          send(exchange, 404, null);
          return;
        }
      }
      data.put("cola", ids);
      send(exchange, 204, null);
    } else if (content.matches()) {
      JSONObject item = item(Long.parseLong(content.group(1)));
      String part = content.group(2);
      if (item == null) {
        send(exchange, 404, null);
      } else if (part == null && "GET".equals(method)) {
        json(exchange, new JSONObject().put("data", render(item)));
      } else if ("/full".equals(part) && "GET".equals(method)) {
        // The site of a "bloqueado" article does not let its full text be read from outside.
        if (item.optBoolean("bloqueado") || !item.has("html")) send(exchange, 403, null);
        else json(exchange, new JSONObject().put("data", new JSONObject().put("html", item.getString("html"))));
      } else if ("/progress".equals(part) && "PUT".equals(method)) {
        JSONObject progress = new JSONObject(body);
        item.put("posicion_s", progress.getLong("posicion_s"));
        item.put("completado", progress.getBoolean("completado"));
        send(exchange, 204, null);
      } else if ("/state".equals(part) && "PUT".equals(method)) {
        JSONObject state = new JSONObject(body);
        if (state.has("guardado")) item.put("guardado", state.getBoolean("guardado"));
        if (state.has("leido")) item.put("leido", state.getBoolean("leido"));
        send(exchange, 204, null);
      } else {
        send(exchange, 405, null);
      }
    } else {
      send(exchange, 404, null);
    }
  }

  /** /v1/content: filtered by type, state, feed and category, a page from the cursor on. */
  private void list(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
    List<JSONObject> matches = new ArrayList<>();
    String state = params.get("state");
    for (JSONObject item : items()) {
      if (params.containsKey("type") && !params.get("type").equals(item.getString("tipo"))) continue;
      if (params.containsKey("feed") && !params.get("feed").equals(String.valueOf(item.getLong("fuente")))) continue;
      if (params.containsKey("category") && !feedOf(item).getJSONArray("categorias").toString()
          .contains("\"" + params.get("category") + "\"")) continue;
      if ("pending".equals(state) && !isPending(item, true)) continue;
      if ("listening".equals(state) && !(item.optLong("posicion_s") > 0 && !item.optBoolean("completado"))) continue;
      matches.add(item);
    }
    int from = params.containsKey("cursor") ? Integer.parseInt(params.get("cursor")) : 0;
    int to = Math.min(matches.size(), from + PAGE);
    JSONArray page = new JSONArray();
    for (int i = from; i < to; i++) page.put(render(matches.get(i)));
    JSONObject meta = new JSONObject().put("next_cursor", to < matches.size() ? String.valueOf(to) : JSONObject.NULL);
    json(exchange, new JSONObject().put("data", page).put("meta", meta));
  }

  /** News not read; podcasts not finished, or with notStarted, not started either. */
  private static boolean isPending(JSONObject item, boolean notStarted) {
    if ("noticias".equals(item.optString("tipo"))) return !item.optBoolean("leido");
    return !item.optBoolean("completado") && (!notStarted || item.optLong("posicion_s") == 0);
  }

  /** An item in the API's shape. */
  private JSONObject render(JSONObject item) throws JSONException {
    JSONObject feed = feedOf(item);
    JSONObject out = new JSONObject()
        .put("id", item.getLong("id"))
        .put("titulo", item.getString("titulo"))
        .put("tipo", item.getString("tipo"))
        .put("resumen", item.opt("resumen"))
        .put("url_imagen", absolute(item))
        .put("fuente", new JSONObject()
            .put("id", feed.getLong("id"))
            .put("titulo", feed.getString("titulo"))
            .put("url_imagen", absolute(feed)))
        .put("progreso", new JSONObject()
            .put("posicion_s", item.optLong("posicion_s"))
            .put("completado", item.optBoolean("completado")))
        .put("estado", new JSONObject()
            .put("guardado", item.optBoolean("guardado"))
            .put("leido", item.optBoolean("leido")));
    if (item.has("duracion_s")) {
      out.put("episodio", new JSONObject()
          .put("url_audio", url() + "/audio/" + item.getLong("id") + ".wav")
          .put("duracion_s", item.getLong("duracion_s")));
    }
    return out;
  }

  private void audio(HttpExchange exchange, String id) throws IOException {
    JSONObject item;
    synchronized (data) {
      item = item(Long.parseLong(id));
    }
    if (item == null || !item.has("duracion_s")) {
      send(exchange, 404, null);
      return;
    }
    long size = item.optLong("duracion_s") * BYTE_RATE;
    byte[] header = new byte[44];
    java.nio.ByteBuffer wav = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + size))
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(BYTE_RATE).putInt(BYTE_RATE)
        .putShort((short) 1).putShort((short) 8)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) size);
    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
    exchange.sendResponseHeaders(200, header.length + size);
    OutputStream out = exchange.getResponseBody();
    out.write(header);
    byte[] silence = new byte[BYTE_RATE];
    java.util.Arrays.fill(silence, (byte) 0x80);
    try {
      for (long left = size; left > 0; left -= silence.length) out.write(silence, 0, (int) Math.min(left, silence.length));
    } catch (IOException closedByPlayer) {
      // The player read the header and hung up.
    }
  }

  private List<JSONObject> items() throws JSONException {
    JSONArray all = data.getJSONArray("contenidos");
    List<JSONObject> items = new ArrayList<>();
    for (int i = 0; i < all.length(); i++) items.add(all.getJSONObject(i));
    return items;
  }

  private JSONObject item(long id) {
    try {
      for (JSONObject item : items()) if (item.getLong("id") == id) return item;
    } catch (JSONException broken) {
      throw new IllegalStateException(broken);
    }
    return null;
  }

  private JSONObject feedOf(JSONObject item) throws JSONException {
    JSONArray feeds = data.getJSONArray("fuentes");
    for (int i = 0; i < feeds.length(); i++) {
      if (feeds.getJSONObject(i).getLong("id") == item.getLong("fuente")) return feeds.getJSONObject(i);
    }
    throw new JSONException("Sin fuente: " + item);
  }

  /** Paths in the data file ("/img/...") become URLs on this server's host; a null or missing one stays null. */
  private Object absolute(JSONObject owner) {
    if (owner.isNull("url_imagen")) return JSONObject.NULL;
    String path = owner.optString("url_imagen");
    return path.startsWith("/") ? url() + path : path;
  }

  private static Map<String, String> params(String query) {
    Map<String, String> params = new HashMap<>();
    if (query == null) return params;
    for (String pair : query.split("&")) {
      int at = pair.indexOf('=');
      if (at > 0) {
        params.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  private static void json(HttpExchange exchange, JSONObject body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) exchange.getResponseBody().write(body);
  }
}
