// Stand-in for androidx.media3 (see README): a player with a real queue, position and clock, which
// opens each item through its data sources (off the main thread) and learns its duration from a
// PCM WAV header. It makes no sound: audio output is a device's part.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExoPlayer implements Player {
  private final Handler handler;
  private final DataSource.Factory dataSources;
  private final long seekBackIncrementMs;
  private final long seekForwardIncrementMs;
  private final ExecutorService loader = Executors.newSingleThreadExecutor();
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private final List<MediaItem> items = new ArrayList<>();
  private final Runnable itemEnd = this::onItemEnd;

  private int index;
  /** Position in the current item at anchorMs, on SystemClock's time line. */
  private long positionMs;
  private long anchorMs;
  private long durationMs = C.TIME_UNSET;
  private boolean playWhenReady;
  private int state = STATE_IDLE;
  private PlaybackParameters parameters = new PlaybackParameters(1f);
  private boolean pauseAtEndOfMediaItems;
  /** Counts loads, so that the answer of an outdated one is dropped. */
  private int loads;
  private PlaybackException error;

  // What the listeners were last told.
  private MediaItem shownItem;
  private int shownState = STATE_IDLE;
  private boolean shownPlayWhenReady;
  private boolean shownPlaying;
  private PlaybackParameters shownParameters = parameters;

  private ExoPlayer(Builder builder) {
    Looper looper = Looper.myLooper();
    handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    dataSources = builder.mediaSourceFactory.getDataSourceFactory();
    seekBackIncrementMs = builder.seekBackIncrementMs;
    seekForwardIncrementMs = builder.seekForwardIncrementMs;
  }

  public static final class Builder {
    private DefaultMediaSourceFactory mediaSourceFactory;
    private long seekBackIncrementMs = 5_000;
    private long seekForwardIncrementMs = 15_000;

    public Builder(Context context) {}

    public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
      this.mediaSourceFactory = mediaSourceFactory;
      return this;
    }

    /** Audio focus is the device's; the attributes are taken and not used. */
    public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
      return this;
    }

    public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
      return this;
    }

    public Builder setWakeMode(int wakeMode) {
      return this;
    }

    public Builder setSeekBackIncrementMs(long seekBackIncrementMs) {
      this.seekBackIncrementMs = seekBackIncrementMs;
      return this;
    }

    public Builder setSeekForwardIncrementMs(long seekForwardIncrementMs) {
      this.seekForwardIncrementMs = seekForwardIncrementMs;
      return this;
    }

    public ExoPlayer build() {
      return new ExoPlayer(this);
    }
  }

  @Override
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  @Override
  public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
    hold();
    items.clear();
    items.addAll(mediaItems);
    moveTo(Math.max(0, Math.min(startIndex, items.size() - 1)),
        startPositionMs == C.TIME_UNSET ? 0 : startPositionMs);
    dispatch(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  @Override
  public void addMediaItems(List<MediaItem> mediaItems) {
    hold();
    boolean wasEmpty = items.isEmpty();
    items.addAll(mediaItems);
    if (wasEmpty) moveTo(0, 0);
    dispatch(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  @Override
  public void removeMediaItems(int fromIndex, int toIndex) {
    toIndex = Math.min(toIndex, items.size());
    if (fromIndex >= toIndex) return;
    hold();
    boolean currentRemoved = index >= fromIndex && index < toIndex;
    items.subList(fromIndex, toIndex).clear();
    if (currentRemoved) {
      moveTo(Math.min(fromIndex, Math.max(0, items.size() - 1)), 0);
    } else if (index >= toIndex) {
      index -= toIndex - fromIndex;
    }
    dispatch(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  @Override
  public void replaceMediaItem(int index, MediaItem mediaItem) {
    hold();
    items.set(index, mediaItem);
    if (index == this.index) moveTo(index, positionMs);
    dispatch(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  @Override
  public void clearMediaItems() {
    removeMediaItems(0, items.size());
  }

  @Override
  public void prepare() {
    if (state != STATE_IDLE) return;
    hold();
    state = STATE_BUFFERING;
    moveTo(index, positionMs);
    dispatch(-1, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  @Override
  public void play() {
    setPlayWhenReady(true, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  @Override
  public void pause() {
    setPlayWhenReady(false, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  private void setPlayWhenReady(boolean playWhenReady, int reason) {
    hold();
    this.playWhenReady = playWhenReady;
    dispatch(-1, reason);
  }

  @Override
  public void stop() {
    hold();
    loads++;
    state = STATE_IDLE;
    dispatch(-1, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  @Override
  public void seekTo(long positionMs) {
    seekTo(index, positionMs);
  }

  @Override
  public void seekTo(int mediaItemIndex, long positionMs) {
    if (mediaItemIndex < 0 || mediaItemIndex >= items.size()) return;
    hold();
    if (mediaItemIndex != index) {
      moveTo(mediaItemIndex, Math.max(0, positionMs));
    } else {
      this.positionMs = Math.max(0, positionMs);
      if (state == STATE_ENDED) state = STATE_READY;
    }
    dispatch(MEDIA_ITEM_TRANSITION_REASON_SEEK, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  @Override
  public void seekToNextMediaItem() {
    if (hasNextMediaItem()) seekTo(index + 1, 0);
  }

  @Override
  public void seekToPreviousMediaItem() {
    if (index > 0) seekTo(index - 1, 0);
  }

  @Override
  public void seekBack() {
    seekTo(Math.max(0, getCurrentPosition() - seekBackIncrementMs));
  }

  @Override
  public void seekForward() {
    long target = getCurrentPosition() + seekForwardIncrementMs;
    seekTo(durationMs == C.TIME_UNSET ? target : Math.min(target, durationMs));
  }

  @Override
  public boolean hasNextMediaItem() {
    return index + 1 < items.size();
  }

  @Override
  public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    hold();
    parameters = playbackParameters;
    dispatch(-1, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  @Override
  public void setPlaybackSpeed(float speed) {
    setPlaybackParameters(new PlaybackParameters(speed));
  }

  /** Pauses when the current item ends, instead of moving on. */
  public void setPauseAtEndOfMediaItems(boolean pauseAtEndOfMediaItems) {
    this.pauseAtEndOfMediaItems = pauseAtEndOfMediaItems;
  }

  @Override
  public PlaybackParameters getPlaybackParameters() {
    return parameters;
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public boolean isPlaying() {
    return playWhenReady && state == STATE_READY;
  }

  @Override
  public int getPlaybackState() {
    return state;
  }

  @Override
  public MediaItem getCurrentMediaItem() {
    return items.isEmpty() ? null : items.get(index);
  }

  @Override
  public int getCurrentMediaItemIndex() {
    return index;
  }

  @Override
  public int getMediaItemCount() {
    return items.size();
  }

  @Override
  public MediaItem getMediaItemAt(int index) {
    return items.get(index);
  }

  @Override
  public long getCurrentPosition() {
    if (!isPlaying()) return positionMs;
    long position = positionMs + (long) ((SystemClock.elapsedRealtime() - anchorMs) * parameters.speed);
    return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
  }

  @Override
  public long getDuration() {
    return durationMs;
  }

  @Override
  public void release() {
    loads++;
    handler.removeCallbacks(itemEnd);
    loader.shutdownNow();
    listeners.clear();
  }

  /** Freezes the running position before a change. */
  private void hold() {
    positionMs = getCurrentPosition();
    anchorMs = SystemClock.elapsedRealtime();
  }

  /** Makes an item current; a prepared player opens it. */
  private void moveTo(int newIndex, long startPositionMs) {
    index = newIndex;
    positionMs = startPositionMs;
    durationMs = C.TIME_UNSET;
    loads++;
    if (state == STATE_IDLE) return;
    if (items.isEmpty()) {
      state = STATE_ENDED;
      return;
    }
    state = STATE_BUFFERING;
    int load = loads;
    MediaItem item = items.get(index);
    loader.execute(() -> {
      try {
        long duration = durationOf(item);
        handler.post(() -> loaded(load, item, duration, null));
      } catch (IOException | RuntimeException failure) {
        handler.post(() -> loaded(load, item, C.TIME_UNSET, failure));
      }
    });
  }

  private void loaded(int load, MediaItem item, long sourceDurationMs, Exception failure) {
    if (load != loads) return;
    hold();
    if (failure != null) {
      error = new PlaybackException(failure.getMessage(), failure, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
      state = STATE_IDLE;
    } else {
      MediaItem.ClippingConfiguration clip = item.clippingConfiguration;
      if (sourceDurationMs != C.TIME_UNSET) {
        long end = clip.endPositionMs == C.TIME_END_OF_SOURCE
            ? sourceDurationMs : Math.min(clip.endPositionMs, sourceDurationMs);
        durationMs = Math.max(0, end - clip.startPositionMs);
      }
      state = STATE_READY;
    }
    dispatch(-1, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
  }

  /** Runs when the clock reaches the end of a playing item of known duration. */
  private void onItemEnd() {
    hold();
    if (!isPlaying() || durationMs == C.TIME_UNSET) return;
    if (pauseAtEndOfMediaItems) {
      playWhenReady = false;
      dispatch(-1, PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM);
    } else if (hasNextMediaItem()) {
      moveTo(index + 1, 0);
      dispatch(MEDIA_ITEM_TRANSITION_REASON_AUTO, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
    } else {
      state = STATE_ENDED;
      dispatch(-1, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
    }
  }

  /** Tells the listeners what changed since they were last told, then times the item's end. */
  private void dispatch(int transitionReason, int playWhenReadyReason) {
    int flags = 0;
    MediaItem item = getCurrentMediaItem();
    if (item != shownItem) {
      shownItem = item;
      flags |= 1 << EVENT_MEDIA_ITEM_TRANSITION;
      int reason = transitionReason >= 0 ? transitionReason : MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED;
      for (Listener listener : listeners) listener.onMediaItemTransition(item, reason);
    }
    if (state != shownState) {
      shownState = state;
      flags |= 1 << EVENT_PLAYBACK_STATE_CHANGED;
      for (Listener listener : listeners) listener.onPlaybackStateChanged(shownState);
    }
    if (playWhenReady != shownPlayWhenReady) {
      shownPlayWhenReady = playWhenReady;
      flags |= 1 << EVENT_PLAY_WHEN_READY_CHANGED;
      for (Listener listener : listeners) listener.onPlayWhenReadyChanged(shownPlayWhenReady, playWhenReadyReason);
    }
    if (isPlaying() != shownPlaying) {
      shownPlaying = isPlaying();
      flags |= 1 << EVENT_IS_PLAYING_CHANGED;
      for (Listener listener : listeners) listener.onIsPlayingChanged(shownPlaying);
    }
    if (!parameters.equals(shownParameters)) {
      shownParameters = parameters;
      flags |= 1 << EVENT_PLAYBACK_PARAMETERS_CHANGED;
      for (Listener listener : listeners) listener.onPlaybackParametersChanged(shownParameters);
    }
    PlaybackException newError = error;
    error = null;
    if (newError != null) {
      flags |= 1 << EVENT_PLAYER_ERROR;
      for (Listener listener : listeners) listener.onPlayerError(newError);
    }
    if (flags != 0) {
      Events events = new Events(flags);
      for (Listener listener : listeners) listener.onEvents(this, events);
    }
    handler.removeCallbacks(itemEnd);
    if (isPlaying() && durationMs != C.TIME_UNSET) {
      long left = durationMs - getCurrentPosition();
      handler.postDelayed(itemEnd, Math.max(0, (long) Math.ceil(left / parameters.speed)));
    }
  }

  /** Opens the item and reads its duration from a PCM WAV header; unknown for any other format. */
  private long durationOf(MediaItem item) throws IOException {
    if (item.localConfiguration == null) throw new IOException("Sin URI: " + item.mediaId);
    DataSource source = dataSources.createDataSource();
    try {
      source.open(new DataSpec(item.localConfiguration.uri));
      DataInputStream in = new DataInputStream(new InputStream() {
        @Override public int read() throws IOException {
          byte[] one = new byte[1];
          return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
          return source.read(buffer, offset, length);
        }
      });
      try {
        if (!"RIFF".equals(tag(in)) || in.skipBytes(4) < 4 || !"WAVE".equals(tag(in))) return C.TIME_UNSET;
        long byteRate = 0;
        while (true) {
          String chunk = tag(in);
          long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
          if ("data".equals(chunk)) return byteRate > 0 ? size * 1000 / byteRate : C.TIME_UNSET;
          byte[] body = new byte[(int) (size + (size & 1))];
          in.readFully(body);
          if ("fmt ".equals(chunk) && size >= 12) {
            byteRate = (body[8] & 0xff) | (body[9] & 0xff) << 8 | (body[10] & 0xff) << 16 | (long) (body[11] & 0xff) << 24;
          }
        }
      } catch (EOFException notWav) {
        return C.TIME_UNSET;
      }
    } finally {
      source.close();
    }
  }

  private static String tag(DataInputStream in) throws IOException {
    byte[] tag = new byte[4];
    in.readFully(tag);
    return new String(tag, StandardCharsets.US_ASCII);
  }
}
