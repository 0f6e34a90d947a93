package app.token;

import io.reactivex.Observable;

/**
 * Single-method interface that supplies an Observable value on demand.
 */
public interface TokenValueProvider {
    public abstract Observable getValue();
}
