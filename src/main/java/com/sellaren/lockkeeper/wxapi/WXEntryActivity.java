/*
 * Declares no members: all callback handling comes from AbsWXCallbackActivity, which it extends.
 */
package com.sellaren.lockkeeper.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
