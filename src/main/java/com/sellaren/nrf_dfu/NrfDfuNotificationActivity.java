/*
 * Activity opened from the DFU notification, which NrfDfuService names as its target. It sets no
 * layout of its own.
 */
package com.sellaren.nrf_dfu;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NrfDfuNotificationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
