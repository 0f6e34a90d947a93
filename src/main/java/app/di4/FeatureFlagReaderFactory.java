/*
 * Lets generated injection code fetch FeatureFlagModule's reader through one static call, so each
 * injection site gets the same FeatureFlagReader.INSTANCE.
 */
package app.di4;

import features.FeatureFlagReader;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public abstract class FeatureFlagReaderFactory implements Provider {
   public static FeatureFlagReader provideFeatureFlagReader() {
      // Static provider for the shared FeatureFlagReader, passed through Preconditions.checkNotNullFromProvides.
      return (FeatureFlagReader) Preconditions.checkNotNullFromProvides(FeatureFlagModule.INSTANCE.getFeatureFlagReader());
   }
}
