// Stand-in for androidx.media3 (see README): the player stand-in reads only a WAV header and seeks
// by time, so these settings change nothing.
package androidx.media3.extractor;

public final class DefaultExtractorsFactory {
  public DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean enabled) {
    return this;
  }

  public DefaultExtractorsFactory setConstantBitrateSeekingAlwaysEnabled(boolean enabled) {
    return this;
  }
}
