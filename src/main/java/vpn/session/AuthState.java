package vpn.session;

import net.ixvevel.Command;

// Base for the filters applied to each packet.
public abstract class AuthState {

  /**
   * Implementations change the command's priority in place and return nothing.
   */
  abstract void filter(Command cmd);
}
