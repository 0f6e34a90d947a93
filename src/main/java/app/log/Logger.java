package app.log;

/** The two-argument logger that AndroidLogger implements and the browser view calls. */
public interface Logger {
    void debug(String tag, String msg);

    void error(String tag, String msg);
}
