package app.logging;

import android.util.Log;

import app.log.Logger;

import dd.m_2;

public final class AndroidLogger implements Logger {
    @Override
    public void debug(String tag, String msg) {
        // Each argument is handed to m_2.g with its parameter name before anything is logged.
        m_2.g(tag, "tag");
        m_2.g(msg, "msg");
        Log.d(tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        m_2.g(tag, "tag");
        m_2.g(msg, "msg");
        Log.e(tag, msg);
    }
}
