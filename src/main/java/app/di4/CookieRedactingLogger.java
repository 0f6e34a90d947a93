package app.di4;

import app.util.VpnUtils;

import com.pelvaro.worx.sdk.CtxLog;

import dd.m_2;

import pg.a_2;

import vf.k_2;
import vf.o_2;

public final class CookieRedactingLogger implements a_2.b_2 {
   /**
    * Group 1 is the NSC_ cookie name and groups 2 and 4 are the first and last value characters.
    * Group 3, the middle, is masked.
    */
   private final k_2 sanitizer = new k_2("(NSC_[A-Z]+?)=([^},&;]?)([^},&;]+)?([^},&;\\s]{1}?)");

   CookieRedactingLogger() {
   }

   // Masks cookie values, state context and authorization headers before logging.
   private final String redact(String $this$redact) {
      // Cookie lines go through the regex only. StateContext and Authorization masking applies
      // only to other lines.
      if (!o_2.J($this$redact, "Set-Cookie", false, 2, null) && !o_2.J($this$redact, "Cookie", false, 2, null)) {
         if (o_2.J($this$redact, "StateContext=", false, 2, null)) {
            $this$redact = VpnUtils.maskData($this$redact, "StateContext=");
            m_2.e($this$redact, "{\n                      \u2026=\")\n                    }");
         } else if (o_2.J($this$redact, "Authorization: ", false, 2, null)) {
            $this$redact = VpnUtils.maskData($this$redact, "Authorization: ");
            m_2.e($this$redact, "{\n                      \u2026 \")\n                    }");
         }
      } else {
         $this$redact = this.sanitizer.c($this$redact, "$1=$2************$4");
      }

      return $this$redact;
   }

   @Override
   public void log(String message) {
      m_2.f(message, "message");
      // Nothing is redacted or logged unless debug logging is on.
      if (VpnUtils.isDebugLogging()) {
         CtxLog.d("OkHttpClient", this.redact(message));
      }

   }
}
