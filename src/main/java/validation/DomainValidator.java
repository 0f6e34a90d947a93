package validation;

import app.jobs.KeyValueListener;

import com.pelvaro.worx.sdk.CtxLog;

/**
 * The token-sharing logger: each line goes to the app's log under the caller's tag.
 */
public final class DomainValidator implements KeyValueListener {
    @Override
    public void onStarted(String key, String content) {
        CtxLog.Info(key, content);
    }

    @Override
    public void onFinished(String key, String content) {
        CtxLog.Debug(key, content);
    }

    @Override
    public void onFailed(String key, String content) {
        CtxLog.Error(key, content);
    }
}
