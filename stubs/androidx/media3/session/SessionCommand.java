// Stand-in for androidx.media3 (see README): a custom command, known by its action.
package androidx.media3.session;

import android.os.Bundle;

public final class SessionCommand {
  public final String customAction;
  public final Bundle customExtras;

  public SessionCommand(String customAction, Bundle extras) {
    this.customAction = customAction;
    this.customExtras = extras;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof SessionCommand && ((SessionCommand) other).customAction.equals(customAction);
  }

  @Override
  public int hashCode() {
    return customAction.hashCode();
  }
}
