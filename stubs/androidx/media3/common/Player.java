// Stand-in for androidx.media3 (see README): a player as the app, its controllers and its listeners
// see it.
package androidx.media3.common;

import java.util.List;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
  int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
  int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
  int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

  int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
  int PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM = 5;

  int EVENT_MEDIA_ITEM_TRANSITION = 1;
  int EVENT_PLAYBACK_STATE_CHANGED = 4;
  int EVENT_PLAY_WHEN_READY_CHANGED = 5;
  int EVENT_IS_PLAYING_CHANGED = 7;
  int EVENT_PLAYER_ERROR = 10;
  int EVENT_PLAYBACK_PARAMETERS_CHANGED = 12;

  /** The events of one change, handed to {@link Listener#onEvents} after the single callbacks. */
  final class Events {
    private final int flags;

    public Events(int flags) {
      this.flags = flags;
    }

    public boolean contains(int event) {
      return (flags & (1 << event)) != 0;
    }

    public boolean containsAny(int... events) {
      for (int event : events) if (contains(event)) return true;
      return false;
    }
  }

  interface Listener {
    default void onEvents(Player player, Events events) {}

    default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

    default void onIsPlayingChanged(boolean isPlaying) {}

    default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

    default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    default void onPlayerError(PlaybackException error) {}

    default void onPlaybackStateChanged(int playbackState) {}
  }

  void addListener(Listener listener);

  void removeListener(Listener listener);

  void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

  void addMediaItems(List<MediaItem> mediaItems);

  void removeMediaItems(int fromIndex, int toIndex);

  void replaceMediaItem(int index, MediaItem mediaItem);

  void clearMediaItems();

  void prepare();

  void play();

  void pause();

  void stop();

  void seekTo(long positionMs);

  void seekTo(int mediaItemIndex, long positionMs);

  void seekToNextMediaItem();

  void seekToPreviousMediaItem();

  void seekBack();

  void seekForward();

  boolean hasNextMediaItem();

  void setPlaybackParameters(PlaybackParameters playbackParameters);

  void setPlaybackSpeed(float speed);

  PlaybackParameters getPlaybackParameters();

  boolean getPlayWhenReady();

  boolean isPlaying();

  int getPlaybackState();

  MediaItem getCurrentMediaItem();

  int getCurrentMediaItemIndex();

  int getMediaItemCount();

  MediaItem getMediaItemAt(int index);

  long getCurrentPosition();

  long getDuration();

  void release();
}
