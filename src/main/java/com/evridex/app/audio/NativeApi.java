/*
 * Holds the API base URL and bearer token in static fields, persisted to SharedPreferences, and
 * performs blocking JSON requests against them. configure sets both values and saves them, and
 * load restores them from storage once per process unless configure ran first. get and put go
 * through request, which fails fast with IllegalStateException until both values exist. readAll
 * and isoNow are helpers also used by callers.
 */
package com.evridex.app.audio;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Transporte HTTP mínimo para sincronizar la reproducción nativa. */
final class NativeApi {
  private static final String PREFS = "evridex_nativo";
  private static volatile String apiUrl;
  private static volatile String token;
  /**
   * Once set, load becomes a no-op, so stored values never overwrite ones set by configure.
   */
  private static volatile boolean loaded;

  private NativeApi() {}

  static void configure(Context context, String url, String jwt) {
    apiUrl = url;
    token = jwt;
    loaded = true;
    // Memory is updated first; apply writes to storage in the background.
    prefs(context).edit().putString("apiUrl", url).putString("token", jwt).apply();
  }

  static void load(Context context) {
    if (loaded) return;
    SharedPreferences prefs = prefs(context);
    apiUrl = prefs.getString("apiUrl", null);
    token = prefs.getString("token", null);
    loaded = true;
  }

  static boolean isReady() {
    return apiUrl != null && token != null;
  }

  static String apiUrl() {
    return apiUrl;
  }

  static JSONObject get(String path) throws Exception {
    return request("GET", path, null);
  }

  static JSONObject put(String path, JSONObject body) throws Exception {
    return request("PUT", path, body);
  }

  private static JSONObject request(String method, String path, JSONObject body) throws Exception {
    // Snapshot into locals so a concurrent configure cannot mix an old URL with a new token
    // mid-request.
    String base = apiUrl;
    String jwt = token;
    if (base == null || jwt == null) throw new IllegalStateException("Sin token: abre Evridex en el móvil");
    HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
    try {
      conn.setRequestMethod(method);
      conn.setConnectTimeout(10_000);
      conn.setReadTimeout(15_000);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Authorization", "Bearer " + jwt);
      if (body != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = conn.getResponseCode();
      // Any status of 300 or above throws before the body is read, so error bodies are never
      // parsed.
      if (status >= 300) throw new IllegalStateException("HTTP " + status + " en " + path);
      try (InputStream in = conn.getInputStream()) {
        String raw = new String(readAll(in), StandardCharsets.UTF_8);
        // An empty response body yields an empty object rather than a parse error.
        return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
      }
    } finally {
      conn.disconnect();
    }
  }

  static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    int n;
    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  static String isoNow() {
    // Locale.ROOT keeps ASCII digits; the 'Z' is literal, so it is correct only because the zone
    // is forced to UTC.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  private static SharedPreferences prefs(Context context) {
    // The application context avoids holding on to an Activity.
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
