// Stand-in for androidx.media3 (see README): the controller that a head unit browses with.
package androidx.media3.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaLibraryService.LibraryParams;
import androidx.media3.session.MediaLibraryService.MediaLibrarySession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

public final class MediaBrowser extends MediaController {
  private final Listener listener;

  private MediaBrowser(MediaSession session, MediaSession.ControllerInfo info, SessionCommands commands,
      Handler handler, Listener listener) {
    super(session, info, commands, handler);
    this.listener = listener;
  }

  public interface Listener {
    default void onChildrenChanged(MediaBrowser browser, String parentId, int itemCount, LibraryParams params) {}

    default void onSearchResultChanged(MediaBrowser browser, String query, int itemCount, LibraryParams params) {}
  }

  public static final class Builder {
    private final SessionToken token;
    private Listener listener = new Listener() {};

    public Builder(Context context, SessionToken token) {
      this.token = token;
    }

    public Builder setListener(Listener listener) {
      this.listener = listener;
      return this;
    }

    public ListenableFuture<MediaBrowser> buildAsync() {
      Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
      return connect(token, looper, (session, info, commands, handler) -> {
        if (!(session instanceof MediaLibrarySession)) throw new IllegalStateException("Not a library session");
        return new MediaBrowser(session, info, commands, handler, listener);
      });
    }
  }

  private MediaLibrarySession.Callback callback() {
    return (MediaLibrarySession.Callback) session.callback;
  }

  public ListenableFuture<LibraryResult<MediaItem>> getLibraryRoot(LibraryParams params) {
    return callback().onGetLibraryRoot((MediaLibrarySession) session, info, params);
  }

  public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getChildren(
      String parentId, int page, int pageSize, LibraryParams params) {
    return callback().onGetChildren((MediaLibrarySession) session, info, parentId, page, pageSize, params);
  }

  public ListenableFuture<LibraryResult<MediaItem>> getItem(String mediaId) {
    return callback().onGetItem((MediaLibrarySession) session, info, mediaId);
  }

  public ListenableFuture<LibraryResult<Void>> search(String query, LibraryParams params) {
    return callback().onSearch((MediaLibrarySession) session, info, query, params);
  }

  public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getSearchResult(
      String query, int page, int pageSize, LibraryParams params) {
    return callback().onGetSearchResult((MediaLibrarySession) session, info, query, page, pageSize, params);
  }

  /** Listener calls come on the browser's looper, whatever thread the session notifies from. */
  void childrenChanged(String parentId, int itemCount, LibraryParams params) {
    handler.post(() -> listener.onChildrenChanged(this, parentId, itemCount, params));
  }

  void searchResultChanged(String query, int itemCount, LibraryParams params) {
    handler.post(() -> listener.onSearchResultChanged(this, query, itemCount, params));
  }
}
