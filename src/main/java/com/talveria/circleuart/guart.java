/*
 * Builds a table of serial command frames keyed by integer command IDs and holds static state for
 * one USB serial port. create_uart_command fills a TreeMap once. It defines each frame as a
 * three-byte prefix, an optional payload and a two-byte terminator, and passes each one to
 * create_command. create_command stores the parts, sums their lengths into the write length and,
 * when asked, allocates a reply buffer of fixed size. Because create_command builds the default
 * table on first use, a caller can register or replace an entry before or after setup.
 */
package com.talveria.circleuart;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.TreeMap;

/**
 * Every member is static, so all users of the class share one port, one pair of buffers and one
 * command table.
 */
public class guart {
    private static String TAG = "Sam===guart";

    public static boolean DEBUG = false;
    public static String suart_debug = "";

    /**
     * These codes are character bytes, so '0' is stored as 48, not 0. Compare received bytes
     * against these constants, not against the small integers 0 to 6.
     */
    public static byte machine_type_CWS = '0';
    public static byte machine_type_TWS = '1';
    public static byte machine_type_IWS = '2';

    public static byte machine_type_T = '3';
    public static byte machine_type_E = '4';
    public static byte machine_type_UB = '5';
    public static byte machine_type_RB = '6';

    /**
     * The single shared port. close() closes it but leaves this reference set, so code that runs
     * afterwards still sees a non-null port.
     */
    public static UsbSerialPort port = null;

    /**
     * Shared 512-byte write and read buffers, with the length counters below. There is one copy
     * for the whole process.
     */
    public static byte[] bwbuf = new byte[512];
    public static byte[] brbuf = new byte[512];

    public static int iwlen = 0;
    public static int iwlen_last = 0;
    public static int irlen = 0;

    /**
     * Result bytes for success and failure. guart_virtual copies these values into its own result
     * constants when that class is initialised.
     */
    public static byte bOK = 0x1f;
    public static byte bNG = 0x1e;

    /**
     * One frame in three parts, in the order they are sent: prefix, payload, terminator. The
     * defaults are three and two zero bytes and a null payload. create_command replaces only the
     * parts it is given.
     */
    public static class uart_cmd {
        public byte[] bcmd = new byte[3];
        public byte[] bdata = null;
        public byte[] bend = new byte[2];
    }
    /**
     * One table entry. iwlen is the sum of the lengths of the parts that were supplied. brbuf and
     * irlen describe a fixed-size reply; they stay null and 0 when the entry was registered
     * without one.
     */
    public static class uart_command {
        public uart_cmd bwbuf = new uart_cmd();
        public int iwlen;
        public byte[] brbuf;

        public int irlen;
    }
    public static uart_command[] uart_command_list;
    /**
     * Maps command ID to entry, iterated in ascending ID order because it is a TreeMap. It stays
     * null until create_command or create_uart_command first runs.
     */
    public static TreeMap<Integer, uart_command> uart_command_tree;

    /**
     * These IDs are only map keys. Gaps such as 50 to 60 and values such as 81 to 83 after 49 are
     * fine because the map only needs distinct keys. Reusing an ID makes the later registration
     * replace the earlier one.
     */
    public static final int GET_BT_NAME = 1;
    public static final int SET_HEIGH = 2;
    public static final int SET_GENDER = 3;
    public static final int SET_AGE = 4;
    public static final int SET_UNIT = 5;
    public static final int SET_EMAIL = 6;
    public static final int SET_PASSWORD = 7;
    public static final int SET_MEASURING = 8;
    public static final int GET_STATUS = 9;
    public static final int SET_RESET = 10;
    public static final int GET_MACHINE_TYPE = 11;
    public static final int GET_BT_STATUS = 12;

    public static final int SET_SPEED = 13;
    public static final int SET_INCLINE = 14;
    public static final int GET_READ_DATA1 = 15;
    public static final int GET_READ_DATA2 = 16;
    public static final int SET_LEVEL = 17;
    public static final int SET_MACHINE_PAR = 18;
    public static final int SET_WATT = 19;

    public static final int GET_IBA_WEIGHT = 20;    // IBA weight
    public static final int GET_IBA_TBW = 21;   // Total Body Water
    public static final int GET_IBA_BMI = 22;   // BMI
    public static final int GET_IBA_BMR = 23;   // Basic Metabolic Rate
    public static final int GET_IBA_VFR = 24;   // Visceral Fat Rate
    public static final int GET_IBA_BF = 25;   // Body Fat Rate
    public static final int GET_IBA_OD = 26;   // Obesity degree
    public static final int GET_IBA_BM = 27;   // Body Muscle
    public static final int GET_IBA_BFM = 28;   // Body fat mass
    public static final int GET_IBA_FFM = 29;   // Fat-Free Mass
    public static final int GET_IBA_ICW = 30;   // Intracellular Water
    public static final int GET_IBA_ECW = 31;   // Extracellular Water
    public static final int GET_IBA_PROTEIN = 32;   // Protein
    public static final int GET_IBA_MINERAL = 33;   // Mineral
    public static final int GET_IBA_WHR = 34;   // Waist-Hip ratio
    public static final int GET_IBA_RAFFM = 35;   // Right Arm Fat-Free Mass
    public static final int GET_IBA_LAFFM = 36;   // Left ARM Fat-Free Mass
    public static final int GET_IBA_RLFFM = 37;   // Right Leg Fat-Free Mass
    public static final int GET_IBA_LLFFM = 38;   // Left Leg Fat-Free Mass
    public static final int GET_IBA_TFFM = 39;   // Total Fat-Free Mass
    public static final int GET_IBA_RAFM = 40;   // Right Arm Fat Mass
    public static final int GET_IBA_LAFM = 41;   // Left ARM Fat Mass
    public static final int GET_IBA_RLFM = 42;   // Right Leg Fat Mass
    public static final int GET_IBA_LLFM = 43;   // Left Leg Fat Mass
    public static final int GET_IBA_TFM = 44;   // Total Fat Mass
    public static final int GET_IBA_BT = 45;   // Body Type
    public static final int GET_IBA_BB = 46;   // Body Balance
    public static final int GET_IBA_BWT = 47;   // Body Weight Top
    public static final int GET_IBA_BWB = 48;   // Body Weight Bottom
    public static final int GET_IBA_BBFT = 49;   // Body Balance Fat Top
    public static final int GET_IBA_BBFB = 81;   // Body Balance Fat Bottom
    public static final int GET_IBA_BFT = 82;   // Body Fat Top
    public static final int GET_IBA_BFB = 83;   // Body Fat Bottom

    public static final int SET_STOP = 61;
    public static final int SET_SPEED_ADD = 62;
    public static final int SET_FAN_CONTROL = 63;
    public static final int SET_KEY_ENABLE = 64;
    public static final int SET_LIMIT = 65;

    public static final int SET_BT_RESET = 70;

    public static final int SET_BT_ON = 80;

    public static final int SET_BT_OFF = 90;
    public static final int GET_IBA_ALL = 91;

    public static final int GET_FMCUVER = 92;
    public static final int GET_FANTVER = 93;

    public static final int SET_RESISTANCE = 94;

    /**
     * Does nothing when no port was set. An IOException is printed and swallowed, so the caller
     * gets no sign that closing failed.
     */
    public static void close() {
        if(port != null) {
            try {
                port.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers or replaces the entry for smark. Worked example: GET_BT_NAME passes a 3-byte
     * prefix, a 6-byte payload, the 2-byte terminator and iread 14. That gives iwlen 3+6+2 = 11
     * and a new 14-byte brbuf with irlen 14.
     */
    public static void create_command(int smark, byte[] bcmd, byte[] bdata, byte[] bend, int iread) {
        // The default table is built first, so an entry passed in here for an existing ID
        // overrides the default instead of being overwritten by it later.
        if(uart_command_tree == null) {
            create_uart_command();
        }
        // A fresh entry per call, with iwlen starting at 0. A null prefix contributes no length
        // and leaves the default 3-byte prefix in place.
        uart_command ucmd = new uart_command();
        if(bcmd != null) {
            ucmd.iwlen = bcmd.length;
            // The entry keeps the caller's array, so changing it later changes the stored frame.
            ucmd.bwbuf.bcmd = bcmd;
        }
        // A null payload adds nothing. SET_EMAIL registers a null payload, which gives iwlen 3+2 =
        // 5 with bdata left null.
        if(bdata != null) {
            ucmd.iwlen += bdata.length;
            ucmd.bwbuf.bdata = bdata;
        }
        // The terminator array is stored by reference. create_uart_command passes the same array
        // for every entry.
        if(bend != null) {
            ucmd.iwlen += bend.length;
            ucmd.bwbuf.bend = bend;
        }
        // -1 means no fixed reply, leaving irlen 0 and brbuf null. 0 gives an empty array. Any
        // other negative value makes the array allocation throw NegativeArraySizeException.
        if(iread != -1) {
            ucmd.irlen = iread;
            ucmd.brbuf = new byte[iread];
        }
        // TreeMap.put replaces any entry already stored under smark.
        uart_command_tree.put(smark, ucmd);
    }

    public static void create_uart_command() {
        // The early return makes repeat calls do nothing. The tree must be assigned before the
        // create_command calls below; otherwise create_command would see null and call back into
        // this method.
        if(uart_command_tree != null) {
            return;
        }
        uart_command_tree = new TreeMap<Integer, uart_command>();
        // One terminator array is shared by every entry, so changing its contents changes the end
        // of every stored frame.
        byte[] bend = {0x0d, 0x0a};
        // Each row holds the prefix at index 0 and the payload at index 1. Every row has both
        // slots, so the [0] and [1] reads below are always in range, though index 1 can be null,
        // as for set_email.
        byte[][] get_bt_name =               {{0x46, 0x30, 0x31}, {0x53, 0x45, 0x52, 0x49, 0x41, 0x4c}};
        byte[][] set_heigh =                 {{0x46, 0x30, 0x32}, {0x31, 0x37, 0x30, 0x2e, 0x30}};
        byte[][] set_gender =                {{0x46, 0x30, 0x33}, {0x30}};
        byte[][] set_age =                   {{0x46, 0x30, 0x34}, {0x33, 0x35}};
        byte[][] set_email =                 {{0x46, 0x30, 0x36}, null};
        byte[][] set_password =              {{0x46, 0x30, 0x37}, {0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30}};
        byte[][] set_measuring =             {{0x46, 0x30, 0x38}, {0x47, 0x4f}};
        byte[][] get_status =                {{0x46, 0x30, 0x39}, {0x53, 0x54, 0x41}};
        byte[][] set_reset =                 {{0x46, 0x31, 0x30}, {0x52, 0x53, 0x54}};
        byte[][] get_machine_type =          {{0x46, 0x31, 0x31}, {0x57, 0x48, 0x4f}};
        byte[][] get_bt_status =             {{0x46, 0x31, 0x32}, {0x42, 0x54, 0x43}};
        byte[][] set_speed =                 {{0x46, 0x31, 0x33}, {0x32, 0x35, 0x2e, 0x30}};
        byte[][] set_incline =               {{0x46, 0x31, 0x34}, {0x32, 0x30, 0x2e, 0x30}};
        byte[][] get_read_data1 =            {{0x46, 0x31, 0x35}, {0x1f}};
        byte[][] get_read_data2 =            {{0x46, 0x31, 0x36}, {0x1f}};
        byte[][] set_level =                 {{0x46, 0x31, 0x37}, {0x32, 0x35}};
        byte[][] set_machine_par =           {{0x46, 0x31, 0x38}, {0x33, 0x2c, 0x30, 0x2c, 0x35, 0x33, 0x30, 0x2c, 0x36, 0x30, 0x30, 0x2c, 0x33, 0x35, 0x2c, 0x31, 0x33, 0x30}};
        byte[][] set_watt =                  {{0x46, 0x31, 0x39}, {0x34, 0x30, 0x30}};
        byte[][] set_resistance =            {{0x46, 0x32, 0x30}, {0x31, 0x30, 0x35, 0x30}};
        byte[][] set_iba_serial =            {{0x46, 0x31, 0x39}, {0x31, 0x32, 0x33, 0x34, 0x35, 0x36}};
        byte[][] get_iba_all =               {{0x46, 0x41, 0x4c}, {'L'}};

        // The body-analysis query rows all use the same one-byte payload and differ only in their
        // three-byte prefix.
        byte[][] get_iba_weight =       {{0x46, 0x32, 0x30}, { 0x1F }};
        byte[][] get_iba_tbw =          {{0x46, 0x32, 0x31}, { 0x1F }};
        byte[][] get_iba_bmi =          {{0x46, 0x32, 0x32}, { 0x1F }};
        byte[][] get_iba_bmr =          {{0x46, 0x32, 0x33}, { 0x1F }};
        byte[][] get_iba_vfr =          {{0x46, 0x32, 0x34}, { 0x1F }};
        byte[][] get_iba_bf =           {{0x46, 0x32, 0x35}, { 0x1F }};
        byte[][] get_iba_od =           {{0x46, 0x32, 0x36}, { 0x1F }};
        byte[][] get_iba_bm =           {{0x46, 0x32, 0x37}, { 0x1F }};
        byte[][] get_iba_bfm =          {{0x46, 0x32, 0x38}, { 0x1F }};
        byte[][] get_iba_ffm =          {{0x46, 0x32, 0x39}, { 0x1F }};
        byte[][] get_iba_icw =          {{0x46, 0x33, 0x30}, { 0x1F }};
        byte[][] get_iba_ecw =          {{0x46, 0x33, 0x31}, { 0x1F }};
        byte[][] get_iba_protein =      {{0x46, 0x33, 0x32}, { 0x1F }};
        byte[][] get_iba_mineral =      {{0x46, 0x33, 0x33}, { 0x1F }};
        byte[][] get_iba_whr =          {{0x46, 0x33, 0x34}, { 0x1F }};
        byte[][] get_iba_raffm =        {{0x46, 0x33, 0x35}, { 0x1F }};
        byte[][] get_iba_laffm =        {{0x46, 0x33, 0x36}, { 0x1F }};
        byte[][] get_iba_rlffm =        {{0x46, 0x33, 0x37}, { 0x1F }};
        byte[][] get_iba_llffm =        {{0x46, 0x33, 0x38}, { 0x1F }};
        byte[][] get_iba_tffm =         {{0x46, 0x33, 0x39}, { 0x1F }};
        byte[][] get_iba_rafm =         {{0x46, 0x34, 0x30}, { 0x1F }};
        byte[][] get_iba_lafm =         {{0x46, 0x34, 0x31}, { 0x1F }};
        byte[][] get_iba_rlfm =         {{0x46, 0x34, 0x32}, { 0x1F }};
        byte[][] get_iba_llfm =         {{0x46, 0x34, 0x33}, { 0x1F }};
        byte[][] get_iba_tfm =          {{0x46, 0x34, 0x34}, { 0x1F }};
        byte[][] get_iba_bt =           {{0x46, 0x34, 0x35}, { 0x1F }};
        byte[][] get_iba_bb =           {{0x46, 0x34, 0x36}, { 0x1F }};
        byte[][] get_iba_bwt =          {{0x46, 0x34, 0x37}, { 0x1F }};
        byte[][] get_iba_bwb =          {{0x46, 0x34, 0x38}, { 0x1F }};
        byte[][] get_iba_bbft =         {{0x46, 0x34, 0x39}, { 0x1F }};
        byte[][] get_iba_bbfb =         {{0x46, 0x38, 0x31}, { 0x1F }};
        byte[][] get_iba_bft =         {{0x46, 0x38, 0x32}, { 0x1F }};
        byte[][] get_iba_bfb =         {{0x46, 0x38, 0x33}, { 0x1F }};

        byte[][] set_stop =                 {{0x46, 0x36, 0x31}, {0x1f}};
        byte[][] set_fan_control =           {{0x46, 0x36, 0x33}, {0x37, 0x35}};

        byte[][] set_bt_reset =             {{0x46, 0x37, 0x30}, {0x43, 0x55, 0x54}};

        byte[][] set_bt_on =                {{0x46, 0x38, 0x30}, {0x4f, 0x4e}};

        byte[][] set_bt_off =               {{0x46, 0x38, 0x30}, {0x4f, 0x46, 0x46}};

        byte[][] get_fmcuver =               {{0x46, 0x4d, 0x43}, {0x55, 0x56, 0x45, 0x52}};
        byte[][] get_fantver =               {{0x46, 0x41, 0x4e}, {0x54, 0x56, 0x45, 0x52}};
        byte[][] set_speed_add =            {{0x46, 0x36, 0x32}, {0x35, 0x2f, 0x35, 0x2e ,0x30}};
        byte[][] set_unit =                 {{0x46, 0x30, 0x35}, {0x30}};
        byte[][] set_key_enable =           {{0x46, 0x36, 0x34}, {0x30}};
        byte[][] set_limit =                {{0x46, 0x36, 0x35}, {0x30}};

        // Registration order does not affect lookups or iteration, because the TreeMap orders
        // entries by ID. Only a repeated ID would make order matter, with the last call winning.
        create_command(GET_BT_NAME, get_bt_name[0], get_bt_name[1], bend, 14);
        create_command(SET_HEIGH, set_heigh[0], set_heigh[1], bend, 6);
        create_command(SET_GENDER, set_gender[0], set_gender[1], bend, 6);
        create_command(SET_AGE, set_age[0], set_age[1], bend, 6);
        create_command(SET_EMAIL, set_email[0], set_email[1], bend, 6);
        create_command(SET_PASSWORD, set_password[0], set_password[1], bend, 6);
        create_command(SET_MEASURING, set_measuring[0], set_measuring[1], bend, 6);
        create_command(GET_STATUS, get_status[0], get_status[1], bend, 6);
        create_command(SET_RESET, set_reset[0], set_reset[1], bend, 6);
        create_command(GET_MACHINE_TYPE, get_machine_type[0], get_machine_type[1], bend, 6);
        create_command(GET_BT_STATUS, get_bt_status[0], get_bt_status[1], bend, 6);

        create_command(SET_SPEED, set_speed[0], set_speed[1], bend, 6);
        create_command(SET_INCLINE, set_incline[0], set_incline[1], bend, 6);
        // Entries registered with -1, such as these reads, have no reply buffer: brbuf is null and
        // irlen is 0.
        create_command(GET_READ_DATA1, get_read_data1[0], get_read_data1[1], bend,-1);
        create_command(GET_READ_DATA2, get_read_data2[0], get_read_data2[1], bend,-1);
        create_command(SET_LEVEL, set_level[0], set_level[1], bend, 6);
        create_command(SET_MACHINE_PAR, set_machine_par[0], set_machine_par[1], bend,-1);
        create_command(SET_WATT, set_watt[0], set_watt[1], bend, 6);
        create_command(SET_RESISTANCE, set_resistance[0], set_resistance[1], bend, 6);

        // The whole body-analysis group, including the combined query, is registered without a
        // reply buffer.
        create_command(GET_IBA_ALL, get_iba_all[0], get_iba_all[1], bend,-1);
        create_command(GET_IBA_WEIGHT, get_iba_weight[0], get_iba_weight[1], bend,-1);
        create_command(GET_IBA_TBW, get_iba_tbw[0], get_iba_tbw[1], bend,-1);
        create_command(GET_IBA_BMI, get_iba_bmi[0], get_iba_bmi[1], bend,-1);
        create_command(GET_IBA_BMR, get_iba_bmr[0], get_iba_bmr[1], bend,-1);
        create_command(GET_IBA_VFR, get_iba_vfr[0], get_iba_vfr[1], bend,-1);
        create_command(GET_IBA_BF, get_iba_bf[0], get_iba_bf[1], bend,-1);
        create_command(GET_IBA_OD, get_iba_od[0], get_iba_od[1], bend,-1);
        create_command(GET_IBA_BM, get_iba_bm[0], get_iba_bm[1], bend,-1);
        create_command(GET_IBA_BFM, get_iba_bfm[0], get_iba_bfm[1], bend,-1);
        create_command(GET_IBA_FFM, get_iba_ffm[0], get_iba_ffm[1], bend,-1);
        create_command(GET_IBA_ICW, get_iba_icw[0], get_iba_icw[1], bend,-1);
        create_command(GET_IBA_ECW, get_iba_ecw[0], get_iba_ecw[1], bend,-1);
        create_command(GET_IBA_PROTEIN, get_iba_protein[0], get_iba_protein[1], bend,-1);
        create_command(GET_IBA_MINERAL, get_iba_mineral[0], get_iba_mineral[1], bend,-1);
        create_command(GET_IBA_WHR, get_iba_whr[0], get_iba_whr[1], bend,-1);
        create_command(GET_IBA_RAFFM, get_iba_raffm[0], get_iba_raffm[1], bend,-1);
        create_command(GET_IBA_LAFFM, get_iba_laffm[0], get_iba_laffm[1], bend,-1);
        create_command(GET_IBA_RLFFM, get_iba_rlffm[0], get_iba_rlffm[1], bend,-1);
        create_command(GET_IBA_LLFFM, get_iba_llffm[0], get_iba_llffm[1], bend,-1);
        create_command(GET_IBA_TFFM, get_iba_tffm[0], get_iba_tffm[1], bend,-1);
        create_command(GET_IBA_RAFM, get_iba_rafm[0], get_iba_rafm[1], bend,-1);
        create_command(GET_IBA_LAFM, get_iba_lafm[0], get_iba_lafm[1], bend,-1);
        create_command(GET_IBA_RLFM, get_iba_rlfm[0], get_iba_rlfm[1], bend,-1);
        create_command(GET_IBA_LLFM, get_iba_llfm[0], get_iba_llfm[1], bend,-1);
        create_command(GET_IBA_TFM, get_iba_tfm[0], get_iba_tfm[1], bend,-1);

        create_command(GET_IBA_BT, get_iba_bt[0], get_iba_bt[1], bend,-1);
        create_command(GET_IBA_BB, get_iba_bb[0], get_iba_bb[1], bend,-1);
        create_command(GET_IBA_BWT, get_iba_bwt[0], get_iba_bwt[1], bend,-1);
        create_command(GET_IBA_BWB, get_iba_bwb[0], get_iba_bwb[1], bend,-1);
        create_command(GET_IBA_BBFT, get_iba_bbft[0], get_iba_bbft[1], bend,-1);
        create_command(GET_IBA_BBFB, get_iba_bbfb[0], get_iba_bbfb[1], bend,-1);
        create_command(GET_IBA_BFT, get_iba_bft[0], get_iba_bft[1], bend,-1);
        create_command(GET_IBA_BFB, get_iba_bfb[0], get_iba_bfb[1], bend,-1);
        // SET_STOP and the commands that follow expect a 6-byte reply, like most setting commands
        // above.
        create_command(SET_STOP, set_stop[0], set_stop[1], bend,6);
        create_command(SET_FAN_CONTROL, set_fan_control[0], set_fan_control[1], bend, 6);

        create_command(SET_BT_RESET, set_bt_reset[0], set_bt_reset[1], bend, 6);
        create_command(SET_BT_ON, set_bt_on[0], set_bt_on[1], bend, 6);
        create_command(SET_BT_OFF, set_bt_off[0], set_bt_off[1], bend, 6);

        // The version queries are registered with -1, so they get no fixed reply buffer.
        create_command(GET_FMCUVER, get_fmcuver[0], get_fmcuver[1], bend,-1);
        create_command(GET_FANTVER, get_fantver[0], get_fantver[1], bend,-1);
        create_command(SET_SPEED_ADD, set_speed_add[0], set_speed_add[1], bend, 6);
        // Unlike most setting commands, these three are registered with -1, so they carry no reply
        // buffer.
        create_command(SET_UNIT, set_unit[0], set_unit[1], bend, -1);
        create_command(SET_KEY_ENABLE, set_key_enable[0], set_key_enable[1], bend, -1);
        create_command(SET_LIMIT, set_limit[0], set_limit[1], bend, -1);
    }
}
