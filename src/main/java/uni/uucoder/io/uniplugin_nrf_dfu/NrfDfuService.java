/*
 * Supplies the DFU library's base service with no notification target activity and debug output
 * switched off.
 */
package uni.uucoder.io.uniplugin_nrf_dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class NrfDfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }

    @Override
    protected boolean isDebug() {
        return false;
    }
}
