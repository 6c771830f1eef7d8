package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback, implemented by the host: invoke delivers data
 * once, invokeAndKeepAlive keeps the callback usable for more.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
