// Stand-in for androidx.media3 (see README): how the audio is meant to be used. There is no audio
// output here, so nothing reads it.
package androidx.media3.common;

public final class AudioAttributes {
  private AudioAttributes() {}

  public static final class Builder {
    public Builder setUsage(int usage) {
      return this;
    }

    public Builder setContentType(int contentType) {
      return this;
    }

    public AudioAttributes build() {
      return new AudioAttributes();
    }
  }
}
