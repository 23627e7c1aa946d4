// Stand-in for androidx.media3 (see README): the constants that the app and the player stand-in use.
package androidx.media3.common;

public final class C {
  private C() {}

  /** An unknown time or duration. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
  /** A clip that runs to the end of its source. */
  public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;

  public static final int USAGE_MEDIA = 1;
  public static final int AUDIO_CONTENT_TYPE_MUSIC = 2;
  public static final int WAKE_MODE_NETWORK = 2;
}
