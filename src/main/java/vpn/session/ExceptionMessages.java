/*
 * Returns the message text carried by a refused foreground-service start exception.
 */
package vpn.session;

import android.app.ForegroundServiceStartNotAllowedException;

public abstract class ExceptionMessages {

  public static String messageOf(ForegroundServiceStartNotAllowedException e) {
    return e.getMessage();
  }
}
