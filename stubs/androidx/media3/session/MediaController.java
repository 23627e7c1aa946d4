// Stand-in for androidx.media3 (see README): a controller that acts on a running service's session.
// Queue changes go through the session's callback first; later commands wait for them, in order.
package androidx.media3.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class MediaController implements Player {
  final MediaSession session;
  final MediaSession.ControllerInfo info;
  final Handler handler;
  private final SessionCommands commands;
  private final Map<Listener, Listener> listeners = new ConcurrentHashMap<>();
  /** The last queued command; the next one runs once it is done. */
  private ListenableFuture<?> pending = Futures.immediateVoidFuture();

  MediaController(MediaSession session, MediaSession.ControllerInfo info, SessionCommands commands, Handler handler) {
    this.session = session;
    this.info = info;
    this.commands = commands;
    this.handler = handler;
  }

  public static final class Builder {
    private final SessionToken token;
    private Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

    public Builder(Context context, SessionToken token) {
      this.token = token;
    }

    public Builder setApplicationLooper(Looper looper) {
      this.looper = looper;
      return this;
    }

    public ListenableFuture<MediaController> buildAsync() {
      return connect(token, looper, MediaController::new);
    }
  }

  interface Factory<C extends MediaController> {
    C create(MediaSession session, MediaSession.ControllerInfo info, SessionCommands commands, Handler handler);
  }

  /** Connects, on the application looper, to the session of the token's service while it runs. */
  static <C extends MediaController> ListenableFuture<C> connect(SessionToken token, Looper looper, Factory<C> factory) {
    SettableFuture<C> future = SettableFuture.create();
    Handler handler = new Handler(looper);
    handler.post(() -> {
      MediaLibraryService service = MediaLibraryService.running(token.component);
      MediaSession.ControllerInfo info = new MediaSession.ControllerInfo();
      MediaSession session = service != null ? service.onGetSession(info) : null;
      if (session == null) {
        future.setException(new SecurityException("Session rejected the connection: " + token.component));
        return;
      }
      MediaSession.ConnectionResult result = session.callback.onConnect(session, info);
      C controller = factory.create(session, info, result.availableSessionCommands, handler);
      info.controller = controller;
      session.controllers.add(controller);
      future.set(controller);
    });
    return future;
  }

  public static void releaseFuture(Future<? extends MediaController> future) {
    if (future.cancel(false)) return;
    try {
      future.get().release();
    } catch (InterruptedException | ExecutionException | RuntimeException notConnected) {
      // Nothing to release.
    }
  }

  public void release() {
    for (Listener wrapper : listeners.values()) session.player.removeListener(wrapper);
    listeners.clear();
    session.controllers.remove(this);
  }

  public ImmutableList<CommandButton> getMediaButtonPreferences() {
    return session.mediaButtonPreferences;
  }

  public ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command, Bundle args) {
    if (!commands.contains(command)) {
      return Futures.immediateFuture(new SessionResult(SessionError.ERROR_PERMISSION_DENIED));
    }
    return session.callback.onCustomCommand(session, info, command, args);
  }

  /** Runs the task once the commands before it are done. */
  private void enqueue(Supplier<ListenableFuture<?>> task) {
    ListenableFuture<?> before = pending;
    if (before.isDone()) {
      pending = task.get();
      return;
    }
    SettableFuture<Object> after = SettableFuture.create();
    pending = after;
    before.addListener(() -> after.setFuture(task.get()), handler::post);
  }

  private void run(Runnable command) {
    enqueue(() -> {
      command.run();
      return Futures.immediateVoidFuture();
    });
  }

  /** Acts on the callback's answer: at once when it is there, else on the looper when it comes. */
  private <T> ListenableFuture<?> then(ListenableFuture<T> answer, Consumer<T> action) {
    if (!answer.isDone()) return Futures.transform(answer, value -> { action.accept(value); return value; }, handler::post);
    try {
      action.accept(Futures.getDone(answer));
    } catch (ExecutionException refused) {
      // The callback refused the request: nothing changes.
    }
    return answer;
  }

  @Override
  public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
    enqueue(() -> then(session.callback.onSetMediaItems(session, info, mediaItems, startIndex, startPositionMs),
        resolved -> session.player.setMediaItems(resolved.mediaItems, resolved.startIndex, resolved.startPositionMs)));
  }

  @Override
  public void addMediaItems(List<MediaItem> mediaItems) {
    enqueue(() -> then(session.callback.onAddMediaItems(session, info, mediaItems), session.player::addMediaItems));
  }

  /** As a session does: resumes an empty player from the callback, restarts an ended one. */
  @Override
  public void play() {
    enqueue(() -> {
      Player player = session.player;
      if (player.getMediaItemCount() == 0) {
        return then(session.callback.onPlaybackResumption(session, info, true), resumed -> {
          player.setMediaItems(resumed.mediaItems, resumed.startIndex, resumed.startPositionMs);
          player.prepare();
          player.play();
        });
      }
      if (player.getPlaybackState() == STATE_IDLE) player.prepare();
      if (player.getPlaybackState() == STATE_ENDED) player.seekTo(player.getCurrentMediaItemIndex(), 0);
      player.play();
      return Futures.immediateVoidFuture();
    });
  }

  @Override
  public void addListener(Listener listener) {
    Player controller = this;
    Listener wrapper = new Listener() {
      @Override public void onEvents(Player player, Events events) {
        listener.onEvents(controller, events);
      }

      @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        listener.onMediaItemTransition(mediaItem, reason);
      }

      @Override public void onIsPlayingChanged(boolean isPlaying) {
        listener.onIsPlayingChanged(isPlaying);
      }

      @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        listener.onPlayWhenReadyChanged(playWhenReady, reason);
      }

      @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        listener.onPlaybackParametersChanged(playbackParameters);
      }

      @Override public void onPlayerError(androidx.media3.common.PlaybackException error) {
        listener.onPlayerError(error);
      }

      @Override public void onPlaybackStateChanged(int playbackState) {
        listener.onPlaybackStateChanged(playbackState);
      }
    };
    listeners.put(listener, wrapper);
    session.player.addListener(wrapper);
  }

  @Override
  public void removeListener(Listener listener) {
    Listener wrapper = listeners.remove(listener);
    if (wrapper != null) session.player.removeListener(wrapper);
  }

  @Override public void removeMediaItems(int fromIndex, int toIndex) { run(() -> session.player.removeMediaItems(fromIndex, toIndex)); }
  @Override public void replaceMediaItem(int index, MediaItem mediaItem) { run(() -> session.player.replaceMediaItem(index, mediaItem)); }
  @Override public void clearMediaItems() { run(session.player::clearMediaItems); }
  @Override public void prepare() { run(session.player::prepare); }
  @Override public void pause() { run(session.player::pause); }
  @Override public void stop() { run(session.player::stop); }
  @Override public void seekTo(long positionMs) { run(() -> session.player.seekTo(positionMs)); }
  @Override public void seekTo(int mediaItemIndex, long positionMs) { run(() -> session.player.seekTo(mediaItemIndex, positionMs)); }
  @Override public void seekToNextMediaItem() { run(session.player::seekToNextMediaItem); }
  @Override public void seekToPreviousMediaItem() { run(session.player::seekToPreviousMediaItem); }
  @Override public void seekBack() { run(session.player::seekBack); }
  @Override public void seekForward() { run(session.player::seekForward); }
  @Override public void setPlaybackParameters(PlaybackParameters parameters) { run(() -> session.player.setPlaybackParameters(parameters)); }
  @Override public void setPlaybackSpeed(float speed) { run(() -> session.player.setPlaybackSpeed(speed)); }

  @Override public boolean hasNextMediaItem() { return session.player.hasNextMediaItem(); }
  @Override public PlaybackParameters getPlaybackParameters() { return session.player.getPlaybackParameters(); }
  @Override public boolean getPlayWhenReady() { return session.player.getPlayWhenReady(); }
  @Override public boolean isPlaying() { return session.player.isPlaying(); }
  @Override public int getPlaybackState() { return session.player.getPlaybackState(); }
  @Override public MediaItem getCurrentMediaItem() { return session.player.getCurrentMediaItem(); }
  @Override public int getCurrentMediaItemIndex() { return session.player.getCurrentMediaItemIndex(); }
  @Override public int getMediaItemCount() { return session.player.getMediaItemCount(); }
  @Override public MediaItem getMediaItemAt(int index) { return session.player.getMediaItemAt(index); }
  @Override public long getCurrentPosition() { return session.player.getCurrentPosition(); }
  @Override public long getDuration() { return session.player.getDuration(); }
}
