/*
 * Stateless function for onErrorResumeNext: apply casts its argument to Throwable, ignores it, and
 * returns one "" followed by completion. A single INSTANCE is shared.
 */
package app.userinfo;

import io.reactivex.Observable;

import io.reactivex.functions.Function;

// Maps any error to an empty store URL.
final class UserInfoRepository$EmptyStringOnError implements Function {
    public static final UserInfoRepository$EmptyStringOnError INSTANCE = new UserInfoRepository$EmptyStringOnError();

    public final Observable emptyOnError(Throwable error) {
        return Observable.just("");
    }

    @Override
    public Object apply(Object o) {
        return emptyOnError((Throwable) o);
    }
}
