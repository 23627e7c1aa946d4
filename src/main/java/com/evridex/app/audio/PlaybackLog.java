/*
 * Keeps a bounded, process-wide list of timestamped playback messages, mirrored to logcat, plus a
 * count of automatic track changes. The plugin copies both into every state snapshot, and
 * ProgressSync adds an entry for each failed request. All access goes through the class lock.
 */
package com.evridex.app.audio;

import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A transition log kept on the native side.
 *
 * <p>Everything is synchronized.
 */
public final class PlaybackLog {
  private static final int MAX = 200;
  private static final List<String> entries = new ArrayList<>();
  private static int autoTransitions = 0;

  private PlaybackLog() {}

  /** Appends a timestamped entry, keeping at most {@code MAX} entries. */
  public static synchronized void add(String message) {
    // Device local time of day only, without a date.
    String stamp = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
    entries.add(stamp + " " + message);
    Log.i("EvridexAudio", message);
    // The list grows to 201, then drops its oldest entry, so it never holds more than 200.
    if (entries.size() > MAX) entries.remove(0);
  }

  /** @param reason Player.MEDIA_ITEM_TRANSITION_REASON_* */
  static synchronized void transition(MediaItem item, int reason) {
    String title = item != null && item.mediaMetadata.title != null
        ? item.mediaMetadata.title.toString() : "?";
    String why;
    switch (reason) {
      case Player.MEDIA_ITEM_TRANSITION_REASON_AUTO:
        // Pre-increment numbers automatic transitions from #1; the other reasons leave the count
        // unchanged.
        why = "auto #" + (++autoTransitions);
        break;
      case Player.MEDIA_ITEM_TRANSITION_REASON_SEEK:
        why = "salto";
        break;
      case Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED:
        why = "cola nueva";
        break;
      default:
        // Covers the repeat reason and any other reason code.
        why = "repetición";
        break;
    }
    add("→ " + title + " (" + why + ")");
  }

  public static synchronized List<String> snapshot() {
    // Returns a copy so callers iterate outside the lock without seeing later changes.
    return new ArrayList<>(entries);
  }

  public static synchronized int autoTransitions() {
    return autoTransitions;
  }

  /** Clears the buffer and the automatic transition count. */
  public static synchronized void reset() {
    entries.clear();
    autoTransitions = 0;
  }
}
