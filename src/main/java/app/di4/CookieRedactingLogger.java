/*
 * An OkHttp logger that masks sensitive header lines and writes them to the debug log only when
 * debug logging is on.
 */
package app.di4;

import app.util.VpnUtils;

import com.pelvaro.worx.sdk.CtxLog;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.logging.HttpLoggingInterceptor;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class CookieRedactingLogger implements HttpLoggingInterceptor.Logger {
   /**
    * Keeps an NSC_ cookie name and the first and last value characters and masks the rest;
    * NSC_AB=abcdef; becomes NSC_AB=a************f; because group 4 takes the last character before
    * the semicolon.
    */
   private final Regex sanitizer = new Regex("(NSC_[A-Z]+?)=([^},&;]?)([^},&;]+)?([^},&;\\s]{1}?)");

   CookieRedactingLogger() {
   }

   // Masks cookie values, state context and authorization headers before logging.
   private final String redact(String $this$redact) {
      // The prefix checks are case sensitive; lines matching none of the four prefixes are logged
      // unchanged.
      if (!StringsKt.startsWith($this$redact, "Set-Cookie", false) && !StringsKt.startsWith($this$redact, "Cookie", false)) {
         if (StringsKt.startsWith($this$redact, "StateContext=", false)) {
            $this$redact = VpnUtils.maskData($this$redact, "StateContext=");
            Intrinsics.checkNotNullExpressionValue($this$redact, "{\n                      \u2026=\")\n                    }");
         } else if (StringsKt.startsWith($this$redact, "Authorization: ", false)) {
            $this$redact = VpnUtils.maskData($this$redact, "Authorization: ");
            Intrinsics.checkNotNullExpressionValue($this$redact, "{\n                      \u2026 \")\n                    }");
         }
      } else {
         $this$redact = this.sanitizer.replace($this$redact, "$1=$2************$4");
      }

      return $this$redact;
   }

   @Override
   public void log(String message) {
      Intrinsics.checkNotNullParameter(message, "message");
      if (VpnUtils.isDebugLogging()) {
         CtxLog.d("OkHttpClient", this.redact(message));
      }

   }
}
