/*
 * Gives priority 0 to IP packets whose destination address appears in any value list of the
 * excluded-app map; other commands pass unchanged.
 */
package vpn.session;

import com.pelvaro.worx.sdk.CtxLog;

import net.zentanor.RouteHelper;
import net.ixvevel.Command;
import net.ixvevel.IpPacket;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ExcludedAppFilter extends AuthState {

  private HashMap excludedUids;

  ExcludedAppFilter(HashMap excludedUids) {
    this.excludedUids = excludedUids;
  }

  @Override
  void filter(Command cmd) {
    // Packets of apps that are excluded from the vpn tunnel get priority 0
    if (cmd instanceof IpPacket) {
      IpPacket pkt = (IpPacket) cmd;
      int dstAddress = pkt.getDestination();
      Collection<List> uids = this.excludedUids.values();

      for (List uid : uids) {
        // Null lists are skipped; contains compares against a boxed Integer, so only Integer
        // elements can match.
        if (uid != null && uid.contains(dstAddress)) {
          CtxLog.g("SplitTunnel", "Excluded package for : " + RouteHelper.longToIp(dstAddress));
          cmd.setPriority(0);
          break;
        }
      }
    }
  }
}
