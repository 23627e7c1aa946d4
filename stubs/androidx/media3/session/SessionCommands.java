// Stand-in for androidx.media3 (see README): the custom commands that a controller may send.
package androidx.media3.session;

import com.google.common.collect.ImmutableSet;

public final class SessionCommands {
  private final ImmutableSet<SessionCommand> commands;

  SessionCommands(ImmutableSet<SessionCommand> commands) {
    this.commands = commands;
  }

  boolean contains(SessionCommand command) {
    return commands.contains(command);
  }

  public Builder buildUpon() {
    return new Builder(commands);
  }

  public static final class Builder {
    private final ImmutableSet.Builder<SessionCommand> commands = ImmutableSet.builder();

    private Builder(ImmutableSet<SessionCommand> commands) {
      this.commands.addAll(commands);
    }

    public Builder add(SessionCommand command) {
      commands.add(command);
      return this;
    }

    public SessionCommands build() {
      return new SessionCommands(commands.build());
    }
  }
}
