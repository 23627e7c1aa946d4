// Stand-in for the device's audio output. Robolectric's AudioTrack reports all that is written as
// played at once; this one plays it at the track's sample rate on Android's clock: the playback
// head is what was written, but no more than the time since play() allows. It holds through a
// pause and starts again from 0 at a flush. Like a device's buffer, a write takes no more than
// getBufferSizeInFrames() less what is written and not yet played. It makes no sound.
package com.evridex.host;

import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioOutput extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  /** Frames played before the last play(). */
  private long played;
  /** Android's elapsed time at the last play(), or -1 while not playing. */
  private long playingSince = -1;

  @Implementation
  @Override
  protected void play() {
    super.play();
    playingSince = SystemClock.elapsedRealtimeNanos();
  }

  @Implementation
  protected void native_pause() {
    played = head();
    playingSince = -1;
  }

  @Implementation
  @Override
  protected void flush() {
    super.flush();
    played = 0;
  }

  @Implementation
  @Override
  protected int native_write_native_bytes(ByteBuffer buffer, int offset, int sizeInBytes, int format, boolean isBlocking) {
    long room = track.getBufferSizeInFrames() - (super.getPlaybackHeadPosition() - head());
    // A short write happens even when isBlocking is set, unlike a device's AudioTrack, whose
    // blocking write waits until all of sizeInBytes is written.
    int bytes = (int) Math.min(sizeInBytes, Math.max(0, room) * track.getFormat().getFrameSizeInBytes());
    return super.native_write_native_bytes(buffer, offset, bytes, format, isBlocking);
  }

  @Implementation
  @Override
  protected int getPlaybackHeadPosition() {
    return (int) head();
  }

  @Implementation
  protected boolean getTimestamp(AudioTimestamp timestamp) {
    timestamp.framePosition = head();
    timestamp.nanoTime = SystemClock.elapsedRealtimeNanos();
    // This is always true, even before play(), while a device's AudioTrack may return false until
    // a timestamp is available.
    return true;
  }

  private long head() {
    long written = super.getPlaybackHeadPosition();
    if (playingSince < 0) return Math.min(written, played);
    long elapsed = (SystemClock.elapsedRealtimeNanos() - playingSince) * track.getSampleRate() / 1_000_000_000L;
    return Math.min(written, played + elapsed);
  }
}
