package app.token;

import io.reactivex.Observable;

/**
 * Same shape as TokenValueProvider: one method returning an Observable.
 */
public interface ResultValueProvider {
    public abstract Observable getValue();
}
