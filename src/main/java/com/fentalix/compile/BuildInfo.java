/*
 * Holds fixed build constants: a version string, a build timestamp and a product name.
 */
package com.fentalix.compile;

public class BuildInfo {
    public static final String VERSION ="8.20.0";
    public static final String BUILD_TIME ="20250414170714";
    public static final String PRODUCT_NAME ="openrum";
}
