/*
 * Bridges web-side calls to a Media3 MediaController that connects to the session of
 * PlaybackService, and reports playback state back to the web layer. Most methods read and check
 * their arguments on the calling thread. They then pass a lambda to withController, which hops to
 * the main thread, connects once, and runs the lambda on the ready controller. Each such call
 * resolves with a stateOf snapshot, and player events push the same snapshot as "state"
 * notifications. configureSync and resetLog never touch the controller; they only forward to
 * NativeApi and PlaybackLog.
 */
package com.evridex.app.audio;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "EvridexAudio")
public class EvridexAudioPlugin extends Plugin {
  /**
   * Pending or finished connection, shared by every call. withController creates it lazily and
   * clears it on a connection failure, and handleOnDestroy clears it, so the next call reconnects.
   */
  private ListenableFuture<MediaController> controllerFuture;
  private Executor mainExecutor;

  @Override
  public void load() {
    // Controller work must run on the looper given to the builder, which is the main looper, so
    // every action is posted through this executor.
    mainExecutor = ContextCompat.getMainExecutor(getContext());
  }

  private interface ControllerAction {
    void run(MediaController controller);
  }

  /**
   * Queues the action behind the connection: the first call builds the controller, and later calls
   * reuse the cached future, so several calls made before connecting all wait on one future. The
   * action owns resolving the call; this method only rejects.
   */
  private void withController(final PluginCall call, final ControllerAction action) {
    mainExecutor.execute(() -> {
      if (controllerFuture == null) {
        SessionToken token = new SessionToken(getContext(), new ComponentName(getContext(), PlaybackService.class));
        controllerFuture = new MediaController.Builder(getContext(), token)
            .setApplicationLooper(Looper.getMainLooper())
            .buildAsync();
        // Added only when a new future is built, so each controller gets exactly one
        // Player.Listener.
        controllerFuture.addListener(this::attachListener, mainExecutor);
      }
      // Local copy so this callback reads the future it waited on, even if a failure has nulled
      // the field meanwhile.
      ListenableFuture<MediaController> pending = controllerFuture;
      pending.addListener(() -> {
        MediaController controller;
        try {
          controller = pending.get();
        } catch (Exception error) {
          // Dropping the failed future lets the next call try a fresh connection instead of
          // failing forever.
          controllerFuture = null;
          call.reject("No se pudo conectar con el servicio de audio: " + error.getMessage(), error);
          return;
        }
        try {
          action.run(controller);
        } catch (Exception error) {
          // An exception from the action rejects only this call; the connected controller stays
          // cached.
          call.reject("Error de audio: " + error.getMessage(), error);
        }
      }, mainExecutor);
    });
  }

  private void attachListener() {
    try {
      controllerFuture.get().addListener(new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
          // Position-only updates are not in this set, so steady playback does not flood the web
          // layer; a pause, track change, state change, speed change or error each push one
          // snapshot.
          if (events.containsAny(
            Player.EVENT_IS_PLAYING_CHANGED,
            Player.EVENT_MEDIA_ITEM_TRANSITION,
            Player.EVENT_PLAYBACK_STATE_CHANGED,
            Player.EVENT_PLAYBACK_PARAMETERS_CHANGED,
            Player.EVENT_PLAYER_ERROR
          )) notifyListeners("state", stateOf(player));
        }
      });
    } catch (Exception ignored) {
      // The error listener above rejects the current promise; reconnect on the next call.
    }
  }

  @PluginMethod
  public void configureSync(PluginCall call) {
    // Values are passed on as given, including null when a key is absent.
    NativeApi.configure(getContext(), call.getString("apiUrl"), call.getString("token"));
    call.resolve();
  }

  @PluginMethod
  public void setQueue(final PluginCall call) {
    JSArray itemsJson = call.getArray("items");
    // Checked before connecting, so an empty queue never reaches the player.
    if (itemsJson == null || itemsJson.length() == 0) {
      call.reject("items vacío");
      return;
    }
    final List<MediaItem> items;
    try {
      items = toMediaItems(itemsJson);
    } catch (Exception error) {
      call.reject("items no válido: " + error.getMessage());
      return;
    }
    final int startIndex = call.getInt("startIndex", 0);
    // longOf accepts any JSON number and truncates it, so 1500.9 becomes 1500 ms.
    final long startPositionMs = longOf(call, "startPositionMs", 0L);
    // getBoolean can return null, and Boolean.TRUE.equals treats null as false instead of throwing
    // on unboxing.
    final boolean autoplay = Boolean.TRUE.equals(call.getBoolean("autoplay", true));
    final Double speed = call.getDouble("speed");
    withController(call, controller -> {
      controller.setMediaItems(items, startIndex, startPositionMs);
      // Without a speed argument, the previous speed carries over into the new queue.
      if (speed != null) controller.setPlaybackParameters(new PlaybackParameters(speed.floatValue()));
      controller.prepare();
      if (autoplay) controller.play();
      PlaybackLog.add("cola cargada: " + items.size() + " pistas");
      call.resolve(stateOf(controller));
    });
  }

  @PluginMethod
  public void setUpcoming(final PluginCall call) {
    // A missing "items" becomes an empty list, which leaves only the current track queued.
    JSArray itemsJson = call.getArray("items", new JSArray());
    final List<MediaItem> upcoming;
    try {
      upcoming = toMediaItems(itemsJson);
    } catch (Exception error) {
      call.reject("items no válido: " + error.getMessage());
      return;
    }
    withController(call, controller -> {
      int count = controller.getMediaItemCount();
      // With nothing playing there is no current item to keep, so the upcoming list is not added.
      if (count == 0) {
        call.resolve(stateOf(controller));
        return;
      }
      int current = controller.getCurrentMediaItemIndex();
      // The tail is removed first so the current index stays valid for the head removal. For
      // example, with count 5 and current 2, the tail removal leaves [0,1,2], the head removal
      // leaves [2], and upcoming is appended after it.
      if (current + 1 < count) controller.removeMediaItems(current + 1, count);
      if (current > 0) controller.removeMediaItems(0, current);
      controller.addMediaItems(upcoming);
      call.resolve(stateOf(controller));
    });
  }

  @PluginMethod
  public void play(final PluginCall call) {
    withController(call, controller -> {
      controller.play();
      call.resolve(stateOf(controller));
    });
  }

  @PluginMethod
  public void pause(final PluginCall call) {
    withController(call, controller -> {
      controller.pause();
      call.resolve(stateOf(controller));
    });
  }

  @PluginMethod
  public void stop(final PluginCall call) {
    withController(call, controller -> {
      // Clearing after stopping makes the resolved state report count 0 and id null.
      controller.stop();
      controller.clearMediaItems();
      call.resolve(stateOf(controller));
    });
  }

  @PluginMethod
  public void next(final PluginCall call) {
    withController(call, controller -> {
      controller.seekToNextMediaItem();
      call.resolve(stateOf(controller));
    });
  }

  @PluginMethod
  public void previous(final PluginCall call) {
    withController(call, controller -> {
      controller.seekToPreviousMediaItem();
      call.resolve(stateOf(controller));
    });
  }

  @PluginMethod
  public void seekTo(final PluginCall call) {
    // Null when the key is absent or not a number, so a string position is rejected.
    Long position = longOf(call, "positionMs", null);
    if (position == null) {
      call.reject("positionMs requerido");
      return;
    }
    withController(call, controller -> {
      controller.seekTo(position);
      call.resolve(stateOf(controller));
    });
  }

  @PluginMethod
  public void setSpeed(final PluginCall call) {
    // Defaults to normal speed 1.0 when omitted.
    double speed = call.getDouble("speed", 1.0);
    withController(call, controller -> {
      controller.setPlaybackParameters(new PlaybackParameters((float) speed));
      call.resolve(stateOf(controller));
    });
  }

  @PluginMethod
  public void setSleepTimer(final PluginCall call) {
    final Bundle args = new Bundle();
    // Absent values become ms 0 and endOfItem false; the bundle is built before the thread hop.
    args.putLong("ms", longOf(call, "ms", 0L));
    args.putBoolean("endOfItem", Boolean.TRUE.equals(call.getBoolean("endOfItem", false)));
    withController(call, controller -> {
      // The command itself carries empty extras; the timer values travel in the separate args
      // bundle.
      controller.sendCustomCommand(new SessionCommand(PlaybackService.CMD_SLEEP, Bundle.EMPTY), args);
      call.resolve(stateOf(controller));
    });
  }

  @PluginMethod
  public void getState(final PluginCall call) {
    withController(call, controller -> call.resolve(stateOf(controller)));
  }

  /** Resets the diagnostics buffer without touching the playback queue. */
  @PluginMethod
  public void resetLog(final PluginCall call) {
    PlaybackLog.reset();
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    // releaseFuture releases a connected controller or cancels a pending connection.
    if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
    controllerFuture = null;
  }

  /**
   * Each item needs "url" or the whole list fails. Defaults: 1-based title "Pista n", artist
   * "Evridex", id equal to the index.
   */
  private List<MediaItem> toMediaItems(JSONArray json) throws Exception {
    // A non-object element or a missing "url" throws, and the caller rejects the whole list
    // without loading anything.
    Context context = getContext();
    List<MediaItem> out = new ArrayList<>();
    for (int i = 0; i < json.length(); i++) {
      JSONObject item = json.getJSONObject(i);
      MediaMetadata.Builder metadata = new MediaMetadata.Builder()
              .setTitle(item.optString("title", "Pista " + (i + 1)))
              .setArtist(item.optString("artist", "Evridex"));
      if (item.has("artwork")) {
        Uri protectedArtwork = ArtworkProvider.uriFor(context, item.getString("artwork"));
        // The ArtworkProvider URI is preferred; the raw string is parsed only when uriFor returns
        // null.
        Uri artwork = protectedArtwork != null ? protectedArtwork : Uri.parse(item.getString("artwork"));
        metadata.setArtworkUri(artwork);
      }
      long startMs = item.optLong("startMs", 0L);
      // Zero or negative start offsets are left out of the extras entirely.
      if (startMs > 0) {
        Bundle extras = new Bundle();
        extras.putLong(PlaybackService.EXTRA_START_MS, startMs);
        metadata.setExtras(extras);
      }
      MediaItem.Builder built = new MediaItem.Builder()
              .setMediaId(item.optString("id", String.valueOf(i)))
              .setUri(item.getString("url"))
              .setMediaMetadata(metadata.build());
      // Clipping is set only when a bound is given; with only clipEndMs of 60000, the clip runs
      // from 0 to 60000 ms.
      if (item.has("clipStartMs") || item.has("clipEndMs")) {
        MediaItem.ClippingConfiguration.Builder clip = new MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(item.optLong("clipStartMs", 0L));
        if (item.has("clipEndMs")) clip.setEndPositionMs(item.getLong("clipEndMs"));
        built.setClippingConfiguration(clip.build());
      }
      out.add(built.build());
    }
    return out;
  }

  private static JSObject stateOf(Player player) {
    JSObject state = new JSObject();
    MediaItem current = player.getCurrentMediaItem();
    state.put("id", current != null ? current.mediaId : null);
    state.put("isPlaying", player.isPlaying());
    state.put("speed", player.getPlaybackParameters().speed);
    state.put("index", player.getCurrentMediaItemIndex());
    state.put("count", player.getMediaItemCount());
    state.put("positionMs", player.getCurrentPosition());
    // getDuration returns a negative unset value while the duration is unknown, so it is reported
    // as 0.
    state.put("durationMs", Math.max(player.getDuration(), 0L));
    state.put("title", current != null && current.mediaMetadata.title != null
            ? current.mediaMetadata.title.toString()
            : null);
    JSArray ids = new JSArray();
    // Media ids listed in queue order, matching "index".
    for (int i = 0; i < player.getMediaItemCount(); i++) ids.put(player.getMediaItemAt(i).mediaId);
    state.put("ids", ids);
    // Diagnostics (see PlaybackLog): how many tracks advanced by themselves, and latest.
    state.put("autoTransitions", PlaybackLog.autoTransitions());
    state.put("log", new JSArray(PlaybackLog.snapshot()));
    return state;
  }

  private static Long longOf(PluginCall call, String key, Long fallback) {
    // Reads the raw call data so any JSON numeric type works.
    Object value = call.getData().opt(key);
    return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : fallback;
  }
}
