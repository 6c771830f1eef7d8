package com.sellaren.ble_advertise;

/**
 * Codes 用于说明状态代号
 *  2，异常
 *  4，没有权限
 * 11，没有上下文
 */
public class Codes {
    /**
     * Every failure raised in BlePeripheralCore uses this code.
     */
    public static final int CODE_ERROR = 2;
    public static final int CODE_NEED_PERMISSION = 4;
    public static final int CODE_NO_CONTEXT = 11;
}
