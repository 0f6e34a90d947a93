// Stand-in for RxAndroid 2's AndroidSchedulers (io.reactivex.rxjava2:rxandroid, an AAR).
package io.reactivex.android.schedulers;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class AndroidSchedulers {
    private AndroidSchedulers() {
    }

    /** A Scheduler whose work is posted to the main Looper (looked up on each call). */
    public static Scheduler mainThread() {
        return Schedulers.from(new Handler(Looper.getMainLooper())::post);
    }
}
