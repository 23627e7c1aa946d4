/*
 * Sends progress, saved and read flags, and the queue to the server as fire-and-forget PUT
 * requests through NativeApi. Each public method checks ids and readiness on the caller's thread
 * and stamps the event time. It then queues the request on one background thread, so requests run
 * one at a time in the order they were made. Failures are written to PlaybackLog and never reach
 * the caller.
 */
package com.evridex.app.audio;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Envía al servidor el progreso, el estado y la cola de reproducción. */
final class ProgressSync {
  /**
   * A single worker keeps the server updates in call order.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  private ProgressSync() {}

  static void send(String contentId, long positionMs, boolean completed) {
    if (!isContent(contentId)) return;
    // Stamped now, not when the worker runs, so a backlog does not shift the event time.
    String eventAt = NativeApi.isoNow();
    run("progreso", () -> {
      JSONObject body = new JSONObject();
      // Truncates to whole seconds, so 90500 ms is sent as 90; negative positions are clamped to
      // 0.
      body.put("posicion_s", Math.max(0L, positionMs / 1000L));
      body.put("completado", completed);
      body.put("event_at", eventAt);
      NativeApi.put("/v1/content/" + contentId + "/progress", body);
    });
  }

  static void setSaved(String contentId, boolean saved) {
    if (!isContent(contentId)) return;
    String eventAt = NativeApi.isoNow();
    run("guardado", () -> {
      JSONObject body = new JSONObject();
      body.put("guardado", saved);
      body.put("event_at", eventAt);
      NativeApi.put("/v1/content/" + contentId + "/state", body);
    });
  }

  static void setRead(String contentId) {
    if (!isContent(contentId)) return;
    String eventAt = NativeApi.isoNow();
    run("leído", () -> {
      JSONObject body = new JSONObject();
      body.put("leido", true);
      body.put("event_at", eventAt);
      NativeApi.put("/v1/content/" + contentId + "/state", body);
    });
  }

  static void setQueue(Iterable<String> contentIds) {
    JSONArray ids = new JSONArray();
    // Non-numeric ids are dropped. If NativeApi is not ready, every id is dropped, and the empty
    // list is still queued, where the request fails and is logged.
    for (String id : contentIds) if (isContent(id)) ids.put(Long.parseLong(id));
    String eventAt = NativeApi.isoNow();
    run("cola", () -> {
      JSONObject body = new JSONObject();
      body.put("contenido_ids", ids);
      body.put("event_at", eventAt);
      NativeApi.put("/v1/queue", body);
    });
  }

  private static boolean isContent(String id) {
    // The regex must match the whole string, so an empty id or one with a sign fails.
    return id != null && id.matches("\\d+") && NativeApi.isReady();
  }

  private static void run(String action, Task task) {
    EXECUTOR.execute(() -> {
      // Catching here keeps one failed request from reaching the worker thread.
      try { task.run(); }
      catch (Exception error) {
        PlaybackLog.add(action + " no enviado: " + error.getClass().getSimpleName() + " " + error.getMessage());
      }
    });
  }

  private interface Task {
    void run() throws Exception;
  }
}
