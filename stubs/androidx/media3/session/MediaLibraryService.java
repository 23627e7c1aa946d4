// Stand-in for androidx.media3 (see README): a service that offers a session with a browsable
// library. Android starts the service; while it runs, controllers of this process connect to it
// (no binder: the host here is one process).
package androidx.media3.session;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MediaLibraryService extends Service {
  private static final Map<String, MediaLibraryService> running = new ConcurrentHashMap<>();

  @Override
  public void onCreate() {
    super.onCreate();
    running.put(getClass().getName(), this);
  }

  @Override
  public void onDestroy() {
    running.remove(getClass().getName(), this);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  static MediaLibraryService running(ComponentName component) {
    return running.get(component.getClassName());
  }

  public abstract MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo);

  /** Hints from a browser; the head unit here sends none. */
  public static final class LibraryParams {}

  public static final class MediaLibrarySession extends MediaSession {
    private MediaLibrarySession(Player player, Callback callback, List<CommandButton> buttons) {
      super(player, callback, buttons);
    }

    /** Tells every connected browser that a folder's children changed. */
    public void notifyChildrenChanged(String parentId, int itemCount, LibraryParams params) {
      for (MediaController controller : controllers) {
        if (controller instanceof MediaBrowser) {
          ((MediaBrowser) controller).childrenChanged(parentId, itemCount, params);
        }
      }
    }

    public void notifySearchResultChanged(ControllerInfo browser, String query, int itemCount, LibraryParams params) {
      if (browser.controller instanceof MediaBrowser) {
        ((MediaBrowser) browser.controller).searchResultChanged(query, itemCount, params);
      }
    }

    public static final class Builder {
      private final Player player;
      private final Callback callback;
      private List<CommandButton> buttons = ImmutableList.of();

      public Builder(MediaLibraryService service, Player player, Callback callback) {
        this.player = player;
        this.callback = callback;
      }

      public Builder setMediaButtonPreferences(List<CommandButton> buttons) {
        this.buttons = buttons;
        return this;
      }

      public MediaLibrarySession build() {
        return new MediaLibrarySession(player, callback, buttons);
      }
    }

    public interface Callback extends MediaSession.Callback {
      ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
          MediaLibrarySession session, ControllerInfo browser, LibraryParams params);

      ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
          MediaLibrarySession session, ControllerInfo browser, String parentId, int page, int pageSize,
          LibraryParams params);

      ListenableFuture<LibraryResult<MediaItem>> onGetItem(
          MediaLibrarySession session, ControllerInfo browser, String mediaId);

      ListenableFuture<LibraryResult<Void>> onSearch(
          MediaLibrarySession session, ControllerInfo browser, String query, LibraryParams params);

      ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
          MediaLibrarySession session, ControllerInfo browser, String query, int page, int pageSize,
          LibraryParams params);
    }
  }
}
