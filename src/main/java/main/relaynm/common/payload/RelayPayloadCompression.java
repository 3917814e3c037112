/*
 * Deflates and inflates relay payload bodies. Deflation reuses one Deflater per thread through a
 * thread-local pool, which creates a new Deflater when the requested level changes. Inflation uses
 * a new Inflater on each call and stops once the output goes past the caller's limit. Every
 * inflate failure surfaces as IllegalArgumentException.
 */
package main.relaynm.common.payload;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class RelayPayloadCompression {
    private static final ThreadLocal<DeflaterPool> DEFLATER_POOL = ThreadLocal.withInitial(DeflaterPool::new);

    private RelayPayloadCompression() {}

    public static byte[] deflate(byte[] input, int level) {
        // Clamps the level to the range 1 to 9, so a level of 0 becomes 1 and 12 becomes 9.
        int clampedLevel = Math.max(1, Math.min(9, level));
        DeflaterPool pool = DEFLATER_POOL.get();
        Deflater deflater = pool.acquire(clampedLevel);
        try {
            deflater.setInput(input);
            deflater.finish();
            byte[] buffer = new byte[512];
            ByteArrayOutputStream out = new ByteArrayOutputStream(input.length);
            while (!deflater.finished()) {
                int written = deflater.deflate(buffer);
                // Stops early if the deflater returns no output, so the loop cannot spin forever.
                if (written <= 0) {
                    break;
                }
                out.write(buffer, 0, written);
            }
            return out.toByteArray();
        } finally {
            // Reset lets the pooled deflater start fresh on the next call from this thread.
            deflater.reset();
        }
    }

    public static byte[] inflate(byte[] input, int expectedMaxSize) {
        Inflater inflater = new Inflater();
        inflater.setInput(input);
        byte[] buffer = new byte[512];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, input.length * 2));
        try {
            while (!inflater.finished()) {
                int written = inflater.inflate(buffer);
                if (written > 0) {
                    out.write(buffer, 0, written);
                    // The size is checked after each 512-byte chunk, so the output can pass the
                    // limit by at most one chunk before the exception.
                    if (out.size() > expectedMaxSize) {
                        throw new IllegalArgumentException("Decompressed relay payload exceeds max size");
                    }
                    continue;
                }
                if (inflater.needsDictionary()) {
                    throw new IllegalArgumentException("Compressed relay payload unexpectedly requires a dictionary");
                }
                if (inflater.needsInput()) {
                    throw new IllegalArgumentException("Compressed relay payload ended before inflater finished");
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to decompress relay payload", e);
        } finally {
            // Releases the inflater's native resources on success and on failure alike.
            inflater.end();
        }
    }

    private static final class DeflaterPool {
        /**
         * A level of -1 means no Deflater has been created yet on this thread.
         */
        private int level = -1;
        private Deflater deflater;

        /**
         * Ends the old deflater before replacing it when the level differs, so at most one native
         * deflater stays open per thread.
         */
        private Deflater acquire(int requestedLevel) {
            if (deflater == null || level != requestedLevel) {
                if (deflater != null) {
                    deflater.end();
                }
                deflater = new Deflater(requestedLevel);
                level = requestedLevel;
            }
            return deflater;
        }
    }
}
