/*
 * Holds the default state of a simulated device: value ranges for speed, incline and level, plus
 * nested holder classes with the current simulated reply fields. Every field is public, static and
 * mutable, so any code can change the simulated state.
 */
package com.talveria.circleuart;

public class guart_virtual {
    private static String TAG = "Sam===guart_virtual";

    public static boolean DEBUG = false;

    public static float F15_speed_min = (float)0.5;
    public static float F15_speed_max = (float)25.0;
    public static float F15_incline_min = (float)0.0;
    public static float F15_incline_max = (float)25.0;
    public static float F16_level_min = (float)1.0;
    public static float F16_level_max = (float)25.0;

    /**
     * bOK and bNG are copied from guart once, when this class is initialised. Later changes to
     * guart's values do not show here.
     */
    public static class F_Result_data {
        public static byte bOK = guart.bOK;
        public static byte bNG = guart.bNG;
    }

    public static class F01_data {
        public static String sserial = "T15120001";
    }

    public static class F05_data {
        public static int iunit = 0;
    }

    public static class F09_data {
        public static byte bStatus = 0x30;
    }

    public static class F11_data {
        public static byte bMaching_type = guart.machine_type_CWS;
    }

    public static class F12_data {
        public static byte bStatus = 49;   // Bluetooth status
    }

    public static class F15_data {
        public static float fspeed = (float)7.0;
        public static float fincline = (float)10.0;
        public static float fheartrate = (float)70.0;

        public static int ierrocode = 0;
        public static int iemergency = 0;
        public static int ifanduty = 0;

        public static int ikey = 0;
    }

    public static class F16_data {
        public static float frpm = (float)60.0;
        public static float flevel = (float)3.0;
        public static float fheartrate = (float)70.0;

        public static int ikey = 0;
    }

    public static class F61_data {
        public static byte bStatus = 49;
    }

    public static class F64_data {
        public static int ikey_en = 0;
    }

    public static class FMcuver_data {
        public static String smcuver = "Acme Virtual MCU";
    }

    public static class FANTver_data {
        public static String santver = "Acme Virtual ANT";
    }

    /**
     * FALL_data is sized from FALL_data_len at initialisation. Changing the length later does not
     * resize the array, and its elements start at 0.0.
     */
    public static int FALL_data_len = 33;
    public static float []FALL_data = new float[FALL_data_len]; // IBA value
    /**
     * A terminator array separate from the one used in guart.create_uart_command, with the same
     * contents.
     */
    public static byte[] bend = new byte[] {0x0d, 0x0a};
}
