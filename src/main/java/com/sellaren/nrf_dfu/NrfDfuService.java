/*
 * Runs the DFU library's service and directs its notification target to
 * NrfDfuNotificationActivity; the module starts and stops this class.
 */
package com.sellaren.nrf_dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class NrfDfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return NrfDfuNotificationActivity.class;
	}
}
