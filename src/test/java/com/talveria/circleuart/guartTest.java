/*
 * Checks the command table that guart builds. The table is built once, holds 64 keys, and each
 * entry stores its code, payload and end, the total frame length, and the expected reply length
 * with a matching buffer. create_command also builds the table when it is missing and replaces one
 * key's entry.
 */
package com.talveria.circleuart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class guartTest {

    private static final byte[] CRLF = {0x0d, 0x0a};

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void create_uart_command_builds_the_table_once() {
        guart.create_uart_command();
        TreeMap<Integer, guart.uart_command> tree = guart.uart_command_tree;
        guart.create_uart_command();
        // The second call keeps the same map rather than building a new one.
        assertSame(tree, guart.uart_command_tree);
        assertEquals(64, tree.size());

        guart.uart_command speed = tree.get(guart.SET_SPEED);
        assertEquals("F13", text(speed.bwbuf.bcmd));
        assertEquals("25.0", text(speed.bwbuf.bdata));
        assertArrayEquals(CRLF, speed.bwbuf.bend);
        // 3 + 4 + 2 = 9 bytes.
        assertEquals(9, speed.iwlen);
        assertEquals(6, speed.irlen);
        assertEquals(6, speed.brbuf.length);

        guart.uart_command all = tree.get(guart.GET_IBA_ALL);
        assertEquals("FALL", text(all.bwbuf.bcmd) + text(all.bwbuf.bdata));
        assertEquals(6, all.iwlen);
        // FALL has no fixed reply length, so no reply buffer is allocated.
        assertEquals(0, all.irlen);
        assertNull(all.brbuf);

        guart.uart_command email = tree.get(guart.SET_EMAIL);
        assertNull(email.bwbuf.bdata);
        // The null payload counts for nothing in the frame length.
        assertEquals(5, email.iwlen);
        assertEquals(14, tree.get(guart.GET_BT_NAME).brbuf.length);
    }

    @Test
    public void create_command_builds_the_table_first_and_replaces_a_key() {
        guart.uart_command_tree = null;
        // With no table, create_command first builds all 64 entries and then replaces SET_SPEED.
        // The frame is 3 + 3 + 2 = 8 bytes, and a reply length of -1 leaves no buffer.
        guart.create_command(guart.SET_SPEED, "F13".getBytes(), "120".getBytes(), CRLF, -1);

        assertEquals(64, guart.uart_command_tree.size());
        guart.uart_command speed = guart.uart_command_tree.get(guart.SET_SPEED);
        assertEquals("120", text(speed.bwbuf.bdata));
        assertEquals(8, speed.iwlen);
        assertNull(speed.brbuf);

        // The table is static, so it is rebuilt here to keep the replaced entry out of later
        // tests.
        guart.uart_command_tree = null;
        guart.create_uart_command();
    }
}
