/*
 * Shows what a caller sees by printing each exchange, first against the simulated machine and then
 * through UartCommunication and the shadow USB device. Each exchange queues a frame with
 * UartFrames, waits for the reply, and prints both sides with control bytes escaped. The simulated
 * machine is stopped and joined before the USB thread starts, so only one thread answers frames
 * queued in guart at a time.
 */
package com.talveria.circleuart;

import static com.talveria.circleuart.UartFrames.reply;
import static com.talveria.circleuart.UartFrames.send;

import android.content.Context;

import com.talveria.circleuart.device.ShadowUsbSerialDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The caller's part, once with the simulated machine and once with the stand-in USB serial
 * device. Run it with: mvn -B -q test -Dtest=UartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbSerialDevice.class)
public class UartExample {

    /**
     * Renders the first len bytes, with CR and LF as \r and \n. Any other byte outside 0x20 to
     * 0x7e is shown as \x and two hex digits. Bytes above 0x7f are negative in Java, so the check
     * below 0x20 catches them, and Formatter prints a negative Byte unsigned, which turns 0x80
     * into \x80.
     */
    private static String show(byte[] buf, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (buf[i] == '\r') {
                sb.append("\\r");
            } else if (buf[i] == '\n') {
                sb.append("\\n");
            } else if (buf[i] < 0x20 || buf[i] > 0x7e) {
                sb.append(String.format("\\x%02x", buf[i]));
            } else {
                sb.append((char) buf[i]);
            }
        }
        return sb.toString();
    }

    private static void exchange(String name, int key) throws InterruptedException {
        send(key);
        reply();
        // The sent length comes from the table entry, because send copied exactly that frame into
        // bwbuf.
        System.out.println(name + ": sent " + show(guart.bwbuf, guart.uart_command_tree.get(key).iwlen)
                + "  got " + show(guart.brbuf, guart.irlen));
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        guart.create_uart_command();

        System.out.println("Simulated machine (UartCommunicationVirtual)");
        UartCommunicationVirtual machine = new UartCommunicationVirtual(context);
        machine.start();
        exchange("GET_BT_NAME", guart.GET_BT_NAME);
        exchange("SET_SPEED", guart.SET_SPEED);
        exchange("GET_READ_DATA1", guart.GET_READ_DATA1);
        exchange("GET_FMCUVER", guart.GET_FMCUVER);
        machine.UartCommunication_stop();
        machine.join();

        System.out.println("USB serial device (UartCommunication, stand-in device)");
        // The device must be attached before start so that the port can be found, and the reply is
        // queued before GET_STATUS reaches it.
        ShadowUsbSerialDevice.attach(context);
        ShadowUsbSerialDevice.queueReply("R09" + (char) guart.bOK + "\r\n");
        UartCommunication uart = new UartCommunication(context);
        uart.start();
        exchange("GET_STATUS", guart.GET_STATUS);
        System.out.println("device received " + ShadowUsbSerialDevice.received());
        uart.UartCommunication_stop();
        uart.join();
    }
}
