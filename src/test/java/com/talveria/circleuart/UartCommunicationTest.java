/*
 * These tests drive UartCommunication against a Robolectric shadow of UsbDeviceConnection that
 * records what arrives over USB and plays back replies queued in advance. Frames go out and
 * replies come back through guart's static buffers, using the UartFrames helpers. Because guart's
 * state is static and shared between test methods, setUp resets it. A test must attach the device
 * and queue its replies before the command that should trigger them, because attach clears all
 * earlier traffic.
 */
package com.talveria.circleuart;

import static com.talveria.circleuart.UartFrames.reply;
import static com.talveria.circleuart.UartFrames.send;
import static com.talveria.circleuart.UartFrames.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.talveria.circleuart.device.ShadowUsbSerialDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbSerialDevice.class)
public class UartCommunicationTest {

    private Context context;
    /**
     * Holds a new instance per test and stays null until start, which stop checks for.
     */
    private UartCommunication uart;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // send(key) looks frames up in this table, so it must exist before any test sends.
        guart.create_uart_command();
        // Clears what an earlier test left in the shared static state: no open port, no frame
        // waiting (iwlen 0) and no reply gathered (irlen 0).
        guart.port = null;
        guart.iwlen = 0;
        guart.irlen = 0;
    }

    @After
    public void tearDown() throws InterruptedException {
        stop();
    }

    /**
     * A null context is allowed and gives a thread that can never find a port.
     */
    private void start(Context context) throws IOException {
        uart = new UartCommunication(context);
        uart.start();
    }

    private void stop() throws InterruptedException {
        if (uart != null) {
            uart.UartCommunication_stop();
            // Waits at most five seconds, so a thread that does not end within that time fails the
            // test.
            uart.join(5000);
            assertFalse(uart.isAlive());
        }
    }

    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void a_frame_goes_out_at_9600_8n1_and_its_reply_is_gathered_across_packets() throws Exception {
        ShadowUsbSerialDevice.attach(context);
        // 3 + 80 + 2 = 85 bytes, more than one 64-byte packet, so the reply arrives as 64 bytes
        // and then 21 bytes, and must be joined.
        String status = "R09" + repeat('0', 80) + "\r\n";
        ShadowUsbSerialDevice.queueReply(status);
        start(context);

        send(guart.GET_STATUS);
        assertEquals(status, reply());
        assertEquals(status.length(), guart.irlen);
        assertEquals(Collections.singletonList("F09STA"), ShadowUsbSerialDevice.received());
        // 9600 little-endian, 1 stop bit, no parity, 8 data bits
        assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, ShadowUsbSerialDevice.lineCoding());
    }

    @Test
    public void a_reply_ends_only_at_cr_lf_and_past_170_bytes_for_fall() throws Exception {
        ShadowUsbSerialDevice.attach(context);
        // CR LF closes each 64-byte packet; only the third one takes the reply past 170 bytes.
        String line = repeat('1', ShadowUsbSerialDevice.PACKET_SIZE - 2) + "\r\n";
        ShadowUsbSerialDevice.queueReply(line + line + line);
        // This reply has no CR LF, so the second GET_STATUS never completes and irlen stays 0
        // through the sleep.
        ShadowUsbSerialDevice.queueReply("R09");
        ShadowUsbSerialDevice.queueReply("R09\u001f\r\n");
        start(context);

        send(guart.GET_IBA_ALL);
        assertEquals(line + line + line, reply());

        send(guart.GET_STATUS);
        Thread.sleep(1500);
        assertEquals(0, guart.irlen);

        send(guart.GET_STATUS);
        // The unfinished R09 from the previous exchange must not appear ahead of this reply.
        assertEquals("R09\u001f\r\n", reply());
    }

    @Test
    public void without_a_port_the_frame_waits_and_the_first_open_drops_it() throws Exception {
        // With no context no port can be opened, so the 8-byte frame (F09STA plus CR LF) stays
        // queued.
        start(null);
        send(guart.GET_STATUS);
        Thread.sleep(200);
        assertEquals(8, guart.iwlen);
        stop();

        // A context with no device attached still leaves the frame waiting.
        start(context);
        Thread.sleep(200);
        assertEquals(8, guart.iwlen);
        assertNull(guart.port);

        ShadowUsbSerialDevice.attach(context);
        ShadowUsbSerialDevice.queueReply("R09\u001f\r\n");
        assertTrue(waitFor(() -> guart.port != null && guart.iwlen == 0));
        // This gives the thread time to write. The empty list proves that the frame waiting when
        // the port opened was dropped rather than sent.
        Thread.sleep(200);
        assertTrue(ShadowUsbSerialDevice.received().isEmpty());

        send(guart.GET_STATUS);
        assertEquals("R09\u001f\r\n", reply());
    }

    @Test
    public void a_port_that_failed_to_open_is_opened_again_by_the_next_frame() throws Exception {
        ShadowUsbSerialDevice.attach(context);
        // The first open fails because the claim is refused.
        ShadowUsbSerialDevice.refuseClaim();
        ShadowUsbSerialDevice.queueReply("R09\u001f\r\n");
        start(context);

        send(guart.GET_STATUS);
        assertTrue(waitFor(() -> guart.port != null && guart.iwlen == 0));
        // The single queued reply must still be unused here, so the frame that triggered the
        // reopen was not written.
        send(guart.GET_STATUS);
        assertEquals("R09\u001f\r\n", reply());
    }

    @Test
    public void stop_ends_the_thread_and_closes_the_port() throws Exception {
        ShadowUsbSerialDevice.attach(context);
        start(context);
        // A reference is kept because stop clears guart.port.
        UsbSerialPort port = guart.port;
        assertNotNull(port);

        stop();
        assertNull(guart.port);
        try {
            // Once closed, the port has no connection, so write throws from its open check.
            port.write(new byte[] {0x0d, 0x0a}, 100);
            fail("the port is still open");
        } catch (IOException expected) {
        }
    }
}
