/*
 * Builds the debug bundle once, at class initialization, with FailsafeBundleData.zip.
 */
package com.tordenor.kudoskit;

// The debug rightspot: debug.html, beside this class, zipped as the bundle's index.html.
class DebugBundleData {
    static final byte[][] Zip = {FailsafeBundleData.zip("debug.html")};
}
