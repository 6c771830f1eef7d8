package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex runtime's JS callback, implemented by the host: invoke delivers data once,
 * invokeAndKeepAlive keeps the callback usable for more.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
