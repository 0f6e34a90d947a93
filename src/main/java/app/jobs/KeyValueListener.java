/*
 * Callbacks for the start, success or failure of work on a key and content.
 */
package app.jobs;

public interface KeyValueListener {
    void onStarted(String key, String content);
    void onFinished(String key, String content);
    void onFailed(String key, String content);
}
