package ch.dunes.vso.sdk.classloader;

import java.util.Arrays;

/**
 * Minimal string manager that formats its arguments as an array string.
 */
class StringManager {
    /**
     * For example, getString("a", 1) returns "[a, 1]".
     */
    public String getString(Object... args) {
        return Arrays.toString(args);
    }
}
