package app.userinfo;

import qb.k_2;

import vb.d_2;

// Maps any error to an empty store URL.
final class UserInfoRepository$EmptyStringOnError implements d_2 {
    public static final UserInfoRepository$EmptyStringOnError INSTANCE = new UserInfoRepository$EmptyStringOnError();

    /**
     * The error type is ignored, so every failure produces the same empty result.
     */
    public final k_2 emptyOnError(Throwable error) {
        return k_2.q("");
    }

    @Override
    public Object apply(Object o) {
        return emptyOnError((Throwable) o);
    }
}
