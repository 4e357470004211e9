/*
 * Reads the four frames into memory once, at class initialization, indexed 0 to 3 by file name.
 */
package com.tordenor.kudoskit;

// The loading animation's frames: piggy0.png to piggy3.png, beside FailsafeBundleData.
class LoadAnimationData {
    static final byte[][] Piggy = {
        FailsafeBundleData.read("piggy0.png"),
        FailsafeBundleData.read("piggy1.png"),
        FailsafeBundleData.read("piggy2.png"),
        FailsafeBundleData.read("piggy3.png"),
    };
}
