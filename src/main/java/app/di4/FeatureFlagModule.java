/*
 * Singleton module whose getter returns the shared FeatureFlagReader.INSTANCE instead of making a
 * new reader.
 */
package app.di4;

import features.FeatureFlagReader;

public final class FeatureFlagModule {
   public static final FeatureFlagModule INSTANCE = new FeatureFlagModule();

   private FeatureFlagModule() {
   }

   public final FeatureFlagReader getFeatureFlagReader() {
      return FeatureFlagReader.INSTANCE;
   }
}
