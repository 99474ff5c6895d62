/*
 * Stand-in for the maker's core library (com.fenrerix.core), which is not in this tree:
 * facts about the operating system the JVM runs on.
 */
package com.fenrerix.core;

public final class OperatingSystem {

    private static final String NAME = System.getProperty("os.name", "").toLowerCase();

    private OperatingSystem() {
    }

    public static boolean isMac() {
        return NAME.startsWith("mac");
    }

    public static boolean isWindows() {
        return NAME.startsWith("windows");
    }

    public static boolean is64Bit() {
        return System.getProperty("os.arch", "").contains("64");
    }
}
