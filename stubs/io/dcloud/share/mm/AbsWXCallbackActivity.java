package io.dcloud.share.mm;

import android.app.Activity;

/**
 * Stand-in for the uni-app share SDK's WeChat callback screen, a host part served by no registry:
 * a plain Activity.
 */
public class AbsWXCallbackActivity extends Activity {
}
