// Stand-in for androidx.media3 (see README): a session that shares its player with the controllers
// that connect to it, and asks its callback what they may do.
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaSession {
  final Player player;
  final Callback callback;
  final List<MediaController> controllers = new CopyOnWriteArrayList<>();
  ImmutableList<CommandButton> mediaButtonPreferences;

  MediaSession(Player player, Callback callback, List<CommandButton> mediaButtonPreferences) {
    this.player = player;
    this.callback = callback;
    this.mediaButtonPreferences = ImmutableList.copyOf(mediaButtonPreferences);
  }

  public Player getPlayer() {
    return player;
  }

  public void setMediaButtonPreferences(List<CommandButton> mediaButtonPreferences) {
    this.mediaButtonPreferences = ImmutableList.copyOf(mediaButtonPreferences);
  }

  /** Disconnects every controller. */
  public void release() {
    for (MediaController controller : controllers) controller.release();
  }

  /** A connected controller, as the session's callback sees it. */
  public static final class ControllerInfo {
    MediaController controller;

    ControllerInfo() {}
  }

  public static final class ConnectionResult {
    public static final SessionCommands DEFAULT_SESSION_AND_LIBRARY_COMMANDS = new SessionCommands(ImmutableSet.of());

    final SessionCommands availableSessionCommands;

    private ConnectionResult(SessionCommands availableSessionCommands) {
      this.availableSessionCommands = availableSessionCommands;
    }

    public static final class AcceptedResultBuilder {
      private SessionCommands commands = DEFAULT_SESSION_AND_LIBRARY_COMMANDS;

      public AcceptedResultBuilder(MediaSession session) {}

      public AcceptedResultBuilder setAvailableSessionCommands(SessionCommands commands) {
        this.commands = commands;
        return this;
      }

      public ConnectionResult build() {
        return new ConnectionResult(commands);
      }
    }
  }

  public static final class MediaItemsWithStartPosition {
    public final ImmutableList<MediaItem> mediaItems;
    public final int startIndex;
    public final long startPositionMs;

    public MediaItemsWithStartPosition(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
      this.mediaItems = ImmutableList.copyOf(mediaItems);
      this.startIndex = startIndex;
      this.startPositionMs = startPositionMs;
    }
  }

  public interface Callback {
    ConnectionResult onConnect(MediaSession session, ControllerInfo controller);

    default ListenableFuture<SessionResult> onCustomCommand(
        MediaSession session, ControllerInfo controller, SessionCommand customCommand, Bundle args) {
      return Futures.immediateFuture(new SessionResult(SessionError.ERROR_NOT_SUPPORTED));
    }

    /** Turns what a controller asked to play into playable items. */
    ListenableFuture<MediaItemsWithStartPosition> onSetMediaItems(
        MediaSession session, ControllerInfo controller, List<MediaItem> mediaItems, int startIndex,
        long startPositionMs);

    ListenableFuture<List<MediaItem>> onAddMediaItems(
        MediaSession session, ControllerInfo controller, List<MediaItem> mediaItems);

    /** What to play when a controller asks to play an empty player. */
    ListenableFuture<MediaItemsWithStartPosition> onPlaybackResumption(
        MediaSession session, ControllerInfo controller, boolean isForPlayback);
  }
}
