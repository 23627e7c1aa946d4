// Stand-in for the device's single clock. media3's SystemClock reads Robolectric's clock for
// elapsed time but the JVM's for nanoTime; here nanoTime is Android's clock too, as on a phone,
// where both run together.
package com.evridex.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "androidx.media3.common.util.SystemClock", isInAndroidSdk = false)
public class MediaClock {
  @Implementation
  protected long nanoTime() {
    return SystemClock.elapsedRealtimeNanos();
  }
}
