package app.di;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

public interface WHKoinComponent extends KoinComponent {
    public static abstract class WHKoinComponentUtil {
        // Prefers the isolated WH Koin instance and falls back to the global one.
        public static Koin getKoin(WHKoinComponent $this) {
            Koin koin = WHKoinHolder.INSTANCE.getKoin();
            // WHKoinHolder returns null until its start has run.
            return koin != null ? koin : KoinComponent.DefaultImpls.getKoin($this);
        }
    }
}
