// Stand-in for androidx.media3 (see README): why a session refused a request.
package androidx.media3.session;

public final class SessionError {
  public static final int ERROR_BAD_VALUE = -3;
  public static final int ERROR_PERMISSION_DENIED = -4;
  public static final int ERROR_IO = -5;
  public static final int ERROR_NOT_SUPPORTED = -6;
  public static final int ERROR_SESSION_AUTHENTICATION_EXPIRED = -102;

  public final int code;
  public final String message;

  public SessionError(int code, String message) {
    this.code = code;
    this.message = message;
  }
}
