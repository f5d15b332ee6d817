package com.prirolor.magneticfield;

/**
 * Holds the preview's extra rotation in degrees, 0 or 180, added to the camera's 90-degree base.
 */
public class Counter {

    public static int rotate;
}
