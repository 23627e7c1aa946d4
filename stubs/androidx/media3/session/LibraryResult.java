// Stand-in for androidx.media3 (see README): the answer to a browse or search request.
package androidx.media3.session;

import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class LibraryResult<V> {
  public static final int RESULT_SUCCESS = 0;

  /** RESULT_SUCCESS, or one of SessionError's codes. */
  public final int resultCode;
  public final V value;
  public final MediaLibraryService.LibraryParams params;
  public final SessionError sessionError;

  private LibraryResult(int resultCode, V value, MediaLibraryService.LibraryParams params, SessionError sessionError) {
    this.resultCode = resultCode;
    this.value = value;
    this.params = params;
    this.sessionError = sessionError;
  }

  public static LibraryResult<Void> ofVoid() {
    return new LibraryResult<>(RESULT_SUCCESS, null, null, null);
  }

  public static LibraryResult<MediaItem> ofItem(MediaItem item, MediaLibraryService.LibraryParams params) {
    return new LibraryResult<>(RESULT_SUCCESS, item, params, null);
  }

  public static LibraryResult<ImmutableList<MediaItem>> ofItemList(
      List<MediaItem> items, MediaLibraryService.LibraryParams params) {
    return new LibraryResult<>(RESULT_SUCCESS, ImmutableList.copyOf(items), params, null);
  }

  public static <V> LibraryResult<V> ofError(int errorCode) {
    return ofError(new SessionError(errorCode, ""));
  }

  public static <V> LibraryResult<V> ofError(SessionError error) {
    return new LibraryResult<>(error.code, null, null, error);
  }
}
