package com.tordenor.kudoskit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// The loading animation's frames: piggy0.png to piggy3.png, beside this class.
class LoadAnimationData {
    static final byte[][] Piggy = {frame(0), frame(1), frame(2), frame(3)};

    private static byte[] frame(int index) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try (InputStream in = LoadAnimationData.class.getResourceAsStream("piggy" + index + ".png")) {
            byte[] buf = new byte[4096];
            for (int c = in.read(buf); c != -1; c = in.read(buf))
                png.write(buf, 0, c);
        } catch (IOException e) {
            throw new RuntimeException("Can't read loading frame " + index, e);
        }
        return png.toByteArray();
    }
}
