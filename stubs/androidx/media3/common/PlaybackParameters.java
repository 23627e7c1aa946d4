// Stand-in for androidx.media3 (see README): the playback speed.
package androidx.media3.common;

public final class PlaybackParameters {
  public final float speed;

  public PlaybackParameters(float speed) {
    this.speed = speed;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof PlaybackParameters && ((PlaybackParameters) other).speed == speed;
  }

  @Override
  public int hashCode() {
    return Float.hashCode(speed);
  }
}
