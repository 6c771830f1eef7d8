/*
 * Declares an empty helper class with no fields or methods.
 */
package com.sellaren.ble_advertise;

public class BlePeripheralHelper {
}
