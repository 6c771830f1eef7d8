package com.taobao.weex;

import com.taobao.weex.common.WXModule;

/**
 * Stand-in for the Weex runtime's engine: only the module type that the host destroys with its
 * page.
 */
public class WXSDKEngine {
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
