package app.crypto2;

import app.jobs.KeyValueListener;
import dd.c0_2;
import dd.o_2;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Resolves KeyValueListener from the given Koin scope only when invoke runs. The qualifier and
 * parameters are passed through and may be null.
 */
public final class LoggerLookup extends o_2 implements cd.a_2 {
   final Scope $this_inject;
   final Qualifier $qualifier;
   final cd.a_2 $parameters;

   public LoggerLookup(Scope scope, Qualifier qualifier, cd.a_2 parameters) {
      super(0);
      this.$this_inject = scope;
      this.$qualifier = qualifier;
      this.$parameters = parameters;
   }

   @Override
   public final Object invoke() {
      return this.$this_inject.get(c0_2.b(KeyValueListener.class), this.$qualifier, this.$parameters);
   }
}
