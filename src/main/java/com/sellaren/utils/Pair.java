/*
 * Mutable holder of two public values, left and right, with no methods beyond Object's.
 */
package com.sellaren.utils;

public class Pair<L,R> {
    public L left;
    public R right;
}
