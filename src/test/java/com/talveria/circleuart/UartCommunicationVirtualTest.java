/*
 * These tests run UartCommunicationVirtual, a simulated machine, with no USB device involved. It
 * answers frames queued in guart's shared buffers from the static fields of guart_virtual. Tests
 * set those fields before sending and check the replies. They also check that set commands write
 * back into guart_virtual and are clamped or rejected.
 */
package com.talveria.circleuart;

import static com.talveria.circleuart.UartFrames.reply;
import static com.talveria.circleuart.UartFrames.send;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UartCommunicationVirtualTest {

    /**
     * Frames built by exchange end with the same bytes that guart_virtual uses for its own frame
     * endings.
     */
    private static final byte[] CRLF = guart_virtual.bend;
    private static final String OK = "\u001f\r\n";

    private UartCommunicationVirtual uart;

    @Before
    public void setUp() {
        // The table must be built before send(key) is called, and both lengths are reset so that
        // no frame or reply carries over from another test.
        guart.create_uart_command();
        guart.iwlen = 0;
        guart.irlen = 0;
    }

    @After
    public void tearDown() throws InterruptedException {
        uart.UartCommunication_stop();
        uart.join(5000);
    }

    private void start(Context context) throws IOException {
        uart = new UartCommunicationVirtual(context);
        uart.start();
    }

    /**
     * Builds code, payload and CR LF as one frame, for example F13, 200 and CR LF, then waits for
     * the answer.
     */
    private static String exchange(String code, String payload) throws InterruptedException {
        send(code.getBytes(), payload.getBytes(), CRLF);
        return reply();
    }

    @Test
    public void identity_and_status_come_from_guart_virtual() throws Exception {
        start(RuntimeEnvironment.getApplication());

        send(guart.GET_BT_NAME);
        assertEquals("R01" + guart_virtual.F01_data.sserial + "\r\n", reply());
        // 3 + 2 = 5 bytes of code and CR LF, so the serial takes the remaining 9 of the 14 bytes.
        assertEquals(14, guart.irlen);

        guart_virtual.F11_data.bMaching_type = guart.machine_type_T;
        send(guart.GET_MACHINE_TYPE);
        assertEquals("R113\r\n", reply());

        send(guart.GET_FMCUVER);
        // This reply carries the version text alone, with no R code in front of it.
        assertEquals(guart_virtual.FMcuver_data.smcuver + "\r\n", reply());
    }

    @Test
    public void treadmill_speed_and_incline_are_clamped_and_one_shot_fields_go_out_once() throws Exception {
        start(RuntimeEnvironment.getApplication());
        guart_virtual.F15_data.fheartrate = 70;
        guart_virtual.F15_data.ifanduty = 2;
        guart_virtual.F15_data.ierrocode = 26;
        guart_virtual.F15_data.iemergency = 1;
        guart_virtual.F15_data.ikey = 4;

        // The third F65 field, 120, caps the speed, so the later speed of 200 reads back as 120.
        // An incline of 75 is kept.
        assertEquals("R65" + OK, exchange("F65", "3,5,120,0,150"));
        assertEquals("R13" + OK, exchange("F13", "200"));
        assertEquals("R14" + OK, exchange("F14", "75"));

        send(guart.GET_READ_DATA1);
        // The fields are speed, incline, heart rate, error code in hex (26 is 1a), emergency, fan
        // duty and key.
        assertEquals("120,75,70,1a,1,2,4\r\n", reply());
        send(guart.GET_READ_DATA1);
        // Error code, emergency and key fall back to zero after one read, while fan duty stays at
        // 2.
        assertEquals("120,75,70,00,0,2,0\r\n", reply());
    }

    @Test
    public void bike_level_takes_two_fields_and_the_f65_range() throws Exception {
        start(RuntimeEnvironment.getApplication());
        guart_virtual.F16_level_min = 1;
        guart_virtual.F16_level_max = 25;
        guart_virtual.F16_data.frpm = 60;
        guart_virtual.F16_data.fheartrate = 70;
        guart_virtual.F16_data.ikey = 0;

        assertEquals("R17" + OK, exchange("F17", "5,3"));
        send(guart.GET_READ_DATA2);
        // The first F17 field becomes the level: 60 rpm, level 5, heart rate 70, key 0.
        assertEquals("60,5,70,0\r\n", reply());

        // A single-field F17 still gets OK, but the level stays at 5.
        assertEquals("R17" + OK, exchange("F17", "9"));
        send(guart.GET_READ_DATA2);
        assertEquals("60,5,70,0\r\n", reply());

        exchange("F65", "6,4");
        send(guart.GET_READ_DATA2);
        // After F65 6,4 the stored level of 5 reads back as 4.
        assertEquals("60,4,70,0\r\n", reply());
    }

    @Test
    public void settings_take_0_or_1_and_other_commands_get_ok() throws Exception {
        start(RuntimeEnvironment.getApplication());
        guart_virtual.F05_data.iunit = 0;
        guart_virtual.F64_data.ikey_en = 0;

        assertEquals("R05" + OK, exchange("F05", "1"));
        assertEquals(1, guart_virtual.F05_data.iunit);
        // 9 is neither 0 nor 1, so iunit keeps its value of 1.
        exchange("F05", "9");
        assertEquals(1, guart_virtual.F05_data.iunit);

        exchange("F64", "1");
        assertEquals(1, guart_virtual.F64_data.ikey_en);

        send(guart.SET_RESET);
        assertEquals("R10" + OK, reply());
    }

    @Test
    public void fall_lists_33_values_with_breaks_after_8_16_and_25() throws Exception {
        start(RuntimeEnvironment.getApplication());
        Arrays.fill(guart_virtual.FALL_data, 0);
        guart_virtual.FALL_data[0] = 61.25f;
        guart_virtual.FALL_data[32] = 3;

        send(guart.GET_IBA_ALL);
        String all = reply();
        String[] lines = all.split("\r\n");
        assertEquals(4, lines.length);
        // One decimal place, with 61.25 rounded to 61.3. Each line ends with a comma.
        assertEquals("61.3,0.0,0.0,0.0,0.0,0.0,0.0,0.0,", lines[0]);
        // split drops the trailing empty field, so the lines hold 8 + 8 + 9 + 8 = 33 values.
        assertEquals(8, lines[1].split(",").length);
        assertEquals(9, lines[2].split(",").length);
        assertEquals("0.0,0.0,0.0,0.0,0.0,0.0,0.0,3.0,,", lines[3]);
        // irlen counts the whole text, including the three CR LF breaks.
        assertEquals(all.length(), guart.irlen);
    }

    @Test
    public void a_null_context_still_gives_a_machine_that_answers() throws Exception {
        start(null);
        // 0x30 is the ASCII character 0, so the reply is R09 followed by 0.
        guart_virtual.F09_data.bStatus = 0x30;

        send(guart.GET_STATUS);
        assertEquals("R090\r\n", reply());
    }
}
