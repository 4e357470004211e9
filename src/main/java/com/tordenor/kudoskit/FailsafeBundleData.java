/*
 * Turns resources beside this class into bytes at class initialization: read copies one whole, and
 * zip wraps one as a single-entry zip archive in memory. DebugBundleData and LoadAnimationData
 * reuse both, and any I/O failure becomes a RuntimeException.
 */
package com.tordenor.kudoskit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// The failsafe rightspot: failsafe.html, beside this class, zipped as the bundle's index.html.
class FailsafeBundleData {
    static final byte[][] Zip = {zip("failsafe.html")};

    static byte[] zip(String page) {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream in try-with-resources finishes the archive, and toByteArray
        // runs only after that, so the bytes include the central directory.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(read(page));
        } catch (IOException e) {
            throw new RuntimeException("Can't zip " + page, e);
        }
        return zip.toByteArray();
    }

    // Reads a file that lies beside this class.
    static byte[] read(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = FailsafeBundleData.class.getResourceAsStream(name)) {
            KudosKit.copyStream(in, bytes);
        } catch (IOException e) {
            throw new RuntimeException("Can't read " + name, e);
        }
        return bytes.toByteArray();
    }
}
