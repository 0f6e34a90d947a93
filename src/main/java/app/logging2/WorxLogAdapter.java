package app.logging2;

import com.pelvaro.worx.sdk.CtxLog;

import app.log.Logger2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards each Logger2 level to CtxLog. A null throwable picks the two-argument call, otherwise
 * the three-argument call.
 */
public final class WorxLogAdapter implements Logger2 {
	@Override
	public void warn(String tag, String msg, Throwable throwable) {
		Intrinsics.checkNotNullParameter(tag, "tag");
		Intrinsics.checkNotNullParameter(msg, "msg");
        // throwable is optional and only passed on when present. tag and msg go to
        // Intrinsics.checkNotNullParameter first.
        if (throwable == null) {
			CtxLog.Warning(tag, msg);
        } else {
			CtxLog.q(tag, msg, throwable);
        }
    }

	@Override
	public void error(String tag, String msg, Throwable throwable) {
		Intrinsics.checkNotNullParameter(tag, "tag");
		Intrinsics.checkNotNullParameter(msg, "msg");
        if (throwable == null) {
			CtxLog.Error(tag, msg);
        } else {
			CtxLog.k(tag, msg, throwable);
        }
    }

	@Override
	public void verbose(String tag, String msg, Throwable throwable) {
		Intrinsics.checkNotNullParameter(tag, "tag");
		Intrinsics.checkNotNullParameter(msg, "msg");
        if (throwable == null) {
			CtxLog.d(tag, msg);
        } else {
			CtxLog.e(tag, msg, throwable);
        }
    }

	@Override
	public void info(String tag, String msg, Throwable throwable) {
		Intrinsics.checkNotNullParameter(tag, "tag");
		Intrinsics.checkNotNullParameter(msg, "msg");
        if (throwable == null) {
			CtxLog.Info(tag, msg);
        } else {
			CtxLog.n(tag, msg, throwable);
        }
    }

	@Override
	public void debug(String tag, String msg, Throwable throwable) {
		Intrinsics.checkNotNullParameter(tag, "tag");
		Intrinsics.checkNotNullParameter(msg, "msg");
        if (throwable == null) {
			CtxLog.g(tag, msg);
        } else {
			CtxLog.h(tag, msg, throwable);
        }
    }
}
