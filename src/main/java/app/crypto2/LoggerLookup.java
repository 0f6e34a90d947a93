/*
 * A Function0 lambda that asks its captured Koin scope for a KeyValueListener with the stored
 * qualifier and parameters each time it is invoked; AesGcmCipher wraps it in a Lazy, so the lookup
 * runs once, on first logger use.
 */
package app.crypto2;

import app.jobs.KeyValueListener;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Lambda;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;
import kotlin.jvm.functions.Function0;

public final class LoggerLookup extends Lambda implements Function0 {
   final Scope $this_inject;
   final Qualifier $qualifier;
   final Function0 $parameters;

   public LoggerLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
      super(0);
      this.$this_inject = scope;
      this.$qualifier = qualifier;
      this.$parameters = parameters;
   }

   @Override
   public final Object invoke() {
      return this.$this_inject.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), this.$qualifier, this.$parameters);
   }
}
