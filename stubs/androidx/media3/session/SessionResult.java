// Stand-in for androidx.media3 (see README): the answer to a custom command.
package androidx.media3.session;

public final class SessionResult {
  public static final int RESULT_SUCCESS = 0;

  /** RESULT_SUCCESS, or one of SessionError's codes. */
  public final int resultCode;

  public SessionResult(int resultCode) {
    this.resultCode = resultCode;
  }
}
