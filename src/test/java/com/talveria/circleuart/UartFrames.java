package com.talveria.circleuart;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The caller's side of guart, for the tests and the example: queue a frame in guart.bwbuf and
 * guart.iwlen, then wait for guart.irlen and read guart.brbuf.
 */
final class UartFrames {

    private UartFrames() {
    }

    /** Queues the frame that the table holds under key. */
    static void send(int key) {
        guart.uart_command ucmd = guart.uart_command_tree.get(key);
        send(ucmd.bwbuf.bcmd, ucmd.bwbuf.bdata, ucmd.bwbuf.bend);
    }

    /** Queues the parts (code, payload, end; a null part is left out) as one frame. */
    static void send(byte[]... parts) {
        int len = 0;
        for (byte[] part : parts) {
            if (part != null) {
                // Parts are placed back to back. F13, 120 and CR LF give len 8.
                System.arraycopy(part, 0, guart.bwbuf, len, part.length);
                len += part.length;
            }
        }
        // irlen is cleared before iwlen is set, so a waiter never takes the previous reply as the
        // answer to this frame.
        guart.irlen = 0;
        guart.iwlen = len;
    }

    /** Waits for the reply to the queued frame and returns it. */
    static String reply() throws InterruptedException {
        assertTrue("no reply", waitFor(() -> guart.irlen > 0));
        // ISO-8859-1 maps each byte to one char, so the string length equals irlen.
        return new String(guart.brbuf, 0, guart.irlen, StandardCharsets.ISO_8859_1);
    }

    /** Waits up to five seconds for the condition; true when it came. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 10 ms until five seconds have passed.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
