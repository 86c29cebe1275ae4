/*
 * Stand-in for the USB serial device, the machine's controller behind a USB serial chip, for the
 * tests and the example. It is a Robolectric shadow of UsbDeviceConnection (register it with
 * @Config(shadows = ShadowUsbSerialDevice.class)) that carries bulk transfers both ways: bytes
 * written to the OUT endpoint are collected, each line ending in CR LF is recorded as a received
 * command, and after each command the next reply that was queued, if any, waits on the IN
 * endpoint. It answers only what it was given.
 */
package com.talveria.circleuart.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbSerialDevice extends ShadowUsbDeviceConnection {

    public static final int PACKET_SIZE = 64;
    private static final int SET_LINE_CODING = 0x20;

    private static final Object lock = new Object();
    private static final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private static final List<String> received = new ArrayList<String>();
    private static final ArrayDeque<byte[]> replies = new ArrayDeque<byte[]>();
    private static final ArrayDeque<Byte> waiting = new ArrayDeque<Byte>();
    private static byte[] lineCoding = null;
    private static boolean refuseClaim = false;

    /**
     * Forgets all earlier traffic and lists a fresh device (one interface, a bulk IN and a bulk
     * OUT endpoint of 64-byte packets) on the context's UsbManager.
     */
    public static UsbDevice attach(Context context) {
        synchronized (lock) {
            line.reset();
            received.clear();
            replies.clear();
            waiting.clear();
            lineCoding = null;
            refuseClaim = false;
        }
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, UsbConstants.USB_CLASS_COMM,
                0, 0, "stand-in", "USB serial device", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The device sends this after the next command that it receives. */
    public static void queueReply(String reply) {
        synchronized (lock) {
            replies.add(reply.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** The commands received so far, each without its CR LF. */
    public static List<String> received() {
        synchronized (lock) {
            return new ArrayList<String>(received);
        }
    }

    /** The last CDC line coding sent: baud rate (4 bytes, little-endian), stop bits, parity, data bits. */
    public static byte[] lineCoding() {
        synchronized (lock) {
            return lineCoding;
        }
    }

    /** The device refuses the next claim of its interface, as when another app holds it. */
    public static void refuseClaim() {
        synchronized (lock) {
            refuseClaim = true;
        }
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        synchronized (lock) {
            if (refuseClaim) {
                refuseClaim = false;
                return false;
            }
        }
        return super.claimInterface(usbInterface, force);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        synchronized (lock) {
            if (request == SET_LINE_CODING) {
                lineCoding = Arrays.copyOf(buffer, length);
            }
        }
        // Reports the full length for any request. Android's controlTransfer returns a negative
        // count when the transfer fails.
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (lock) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                for (int i = offset; i < offset + length; i++) {
                    line.write(buffer[i]);
                    byte[] bytes = line.toByteArray();
                    int n = bytes.length;
                    if (n >= 2 && bytes[n - 2] == '\r' && bytes[n - 1] == '\n') {
                        received.add(new String(bytes, 0, n - 2, StandardCharsets.ISO_8859_1));
                        line.reset();
                        byte[] reply = replies.poll();
                        for (int j = 0; reply != null && j < reply.length; j++) {
                            waiting.add(reply[j]);
                        }
                    }
                }
                return length;
            }
            if (!waiting.isEmpty()) {
                int count = Math.min(Math.min(length, PACKET_SIZE), waiting.size());
                for (int i = 0; i < count; i++) {
                    buffer[offset + i] = waiting.poll();
                }
                return count;
            }
        }
        // Nothing is waiting, and nothing can arrive before the next write: the read times out.
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A timed-out read returns 0 here, where Android returns a negative count. A timeout of 0
        // returns at once, where Android waits without limit.
        return 0;
    }
}
