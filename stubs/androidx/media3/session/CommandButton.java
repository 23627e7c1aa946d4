// Stand-in for androidx.media3 (see README): a button that a controller shows for a custom command.
package androidx.media3.session;

public final class CommandButton {
  public static final int SLOT_OVERFLOW = 6;

  /** The icon constant the button was built with. */
  public final int icon;
  public final SessionCommand sessionCommand;
  public final CharSequence displayName;
  public final boolean isEnabled;

  private CommandButton(Builder builder) {
    icon = builder.icon;
    sessionCommand = builder.sessionCommand;
    displayName = builder.displayName;
    isEnabled = builder.enabled;
  }

  public static final class Builder {
    private final int icon;
    private SessionCommand sessionCommand;
    private CharSequence displayName = "";
    private boolean enabled = true;

    public Builder(int icon) {
      this.icon = icon;
    }

    public Builder setSessionCommand(SessionCommand sessionCommand) {
      this.sessionCommand = sessionCommand;
      return this;
    }

    public Builder setDisplayName(CharSequence displayName) {
      this.displayName = displayName;
      return this;
    }

    public Builder setEnabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    /** Where a controller may place the button; a head unit here shows every button. */
    public Builder setSlots(int... slots) {
      return this;
    }

    public CommandButton build() {
      return new CommandButton(this);
    }
  }
}
