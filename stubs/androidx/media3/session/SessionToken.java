// Stand-in for androidx.media3 (see README): names the service whose session a controller joins.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
  final ComponentName component;

  public SessionToken(Context context, ComponentName component) {
    this.component = component;
  }
}
