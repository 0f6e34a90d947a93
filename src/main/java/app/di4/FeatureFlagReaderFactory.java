package app.di4;

import app.flags.FeatureFlagReader;

import javax.inject.Provider;

public abstract class FeatureFlagReaderFactory implements Provider {
   public static FeatureFlagReader provideFeatureFlagReader() {
      // Static provider for the shared FeatureFlagReader, passed through ob.b_2.c.
      return (FeatureFlagReader) ob.b_2.c(FeatureFlagModule.INSTANCE.getFeatureFlagReader());
   }
}
