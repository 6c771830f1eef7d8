package com.sellaren;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's side of a JS callback in tests: keeps what it receives and whether it was kept alive.
 */
public class RecordingCallback implements UniJSCallback, JSCallback {
    public final List<JSONObject> received = new ArrayList<>();
    public final List<Boolean> keptAlive = new ArrayList<>();

    @Override
    public synchronized void invoke(Object data) {
        received.add(new JSONObject((Map<String, Object>) data));
        keptAlive.add(false);
    }

    @Override
    public synchronized void invokeAndKeepAlive(Object data) {
        received.add(new JSONObject((Map<String, Object>) data));
        keptAlive.add(true);
    }

    public synchronized JSONObject last() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }
}
