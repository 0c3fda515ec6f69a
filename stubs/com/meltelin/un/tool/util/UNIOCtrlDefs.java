/*
 * Stand-in for the recorder (dash cam) SDK's IOCtrl payload structs, written from the app's
 * callers. The byte layout is this stand-in's own (little-endian ints, fixed-size NUL-padded text
 * fields); the stand-in recorder in UNTool packs and unpacks the same layout.
 */
package com.meltelin.un.tool.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class UNIOCtrlDefs {

    private static ByteBuffer newBuffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads a struct of the given size; a shorter (or null) payload reads as zeros past its end.
     */
    private static ByteBuffer readBuffer(byte[] data, int offset, int size) {
        byte[] bytes = new byte[size];
        if (data != null && offset < data.length) {
            System.arraycopy(data, offset, bytes, 0, Math.min(size, data.length - offset));
        }
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes a text field of a fixed size: cut to the size, NUL-padded.
     */
    private static void putText(ByteBuffer buffer, byte[] text, int size) {
        byte[] field = new byte[size];
        if (text != null) {
            System.arraycopy(text, 0, field, 0, Math.min(size, text.length));
        }
        buffer.put(field);
    }

    private static byte[] getText(ByteBuffer buffer, int size) {
        byte[] field = new byte[size];
        buffer.get(field);
        return field;
    }

    /**
     * Text of a NUL-padded field, as the recorder reads it.
     */
    public static String toText(byte[] field) {
        if (field == null) {
            return "";
        }
        int end = 0;
        while (end < field.length && field[end] != 0) {
            end++;
        }
        return new String(Arrays.copyOf(field, end), java.nio.charset.Charset.forName("UTF-8"));
    }

    /**
     * "Set one int value" command body.
     */
    public static class AW_cdr_set_cmd {
        public int value;

        public AW_cdr_set_cmd(byte[] data) {
            value = readBuffer(data, 0, getTotalSize()).getInt();
        }

        public static byte[] combindContent(int value) {
            return newBuffer(getTotalSize()).putInt(value).array();
        }

        public static int getTotalSize() {
            return 4;
        }
    }

    /**
     * Reply to a command: 0 is success.
     */
    public static class AW_cdr_cmd_resp {
        public int value;

        public AW_cdr_cmd_resp(byte[] data) {
            value = readBuffer(data, 0, getTotalSize()).getInt();
        }

        public static byte[] combindContent(int value) {
            return newBuffer(getTotalSize()).putInt(value).array();
        }

        public static int getTotalSize() {
            return 4;
        }
    }

    /**
     * TF card capacity, in MB.
     */
    public static class AW_cdr_tf_capacity {
        public int remain;
        public int total;

        public AW_cdr_tf_capacity(byte[] data) {
            ByteBuffer buffer = readBuffer(data, 0, getTotalSize());
            remain = buffer.getInt();
            total = buffer.getInt();
        }

        public static byte[] combindContent(int remain, int total) {
            return newBuffer(getTotalSize()).putInt(remain).putInt(total).array();
        }

        public static int getTotalSize() {
            return 8;
        }
    }

    /**
     * The recorder's settings and identity (reply to 41012).
     */
    public static class AW_cdr_net_config_cdr {
        private static final int TEXT_SIZE = 32;

        public int record_quality;
        public int record_duration;
        public int photo_quality;
        public int white_balance;
        public int exposure;
        public int boot_record;
        public int language;
        public int watermark;
        public int record_switch;
        public int mute;
        public int smart_detect;
        public int impact_sensitivity;
        public int frontcar_crash_sensitivity;
        public int shotRecord;
        public byte[] firmware_version = new byte[TEXT_SIZE];
        public byte[] buildTime = new byte[TEXT_SIZE];
        public byte[] manufacturer = new byte[TEXT_SIZE];
        public byte[] otaVersion = new byte[TEXT_SIZE];
        public byte[] wifiPsd = new byte[TEXT_SIZE];
        public byte[] productSN = new byte[TEXT_SIZE];
        public byte[] productMAC = new byte[TEXT_SIZE];
        public byte[] productCPUID = new byte[TEXT_SIZE];

        public AW_cdr_net_config_cdr() {
        }

        public AW_cdr_net_config_cdr(byte[] data) {
            ByteBuffer buffer = readBuffer(data, 0, getTotalSize());
            record_quality = buffer.getInt();
            record_duration = buffer.getInt();
            photo_quality = buffer.getInt();
            white_balance = buffer.getInt();
            exposure = buffer.getInt();
            boot_record = buffer.getInt();
            language = buffer.getInt();
            watermark = buffer.getInt();
            record_switch = buffer.getInt();
            mute = buffer.getInt();
            smart_detect = buffer.getInt();
            impact_sensitivity = buffer.getInt();
            frontcar_crash_sensitivity = buffer.getInt();
            shotRecord = buffer.getInt();
            firmware_version = getText(buffer, TEXT_SIZE);
            buildTime = getText(buffer, TEXT_SIZE);
            manufacturer = getText(buffer, TEXT_SIZE);
            otaVersion = getText(buffer, TEXT_SIZE);
            wifiPsd = getText(buffer, TEXT_SIZE);
            productSN = getText(buffer, TEXT_SIZE);
            productMAC = getText(buffer, TEXT_SIZE);
            productCPUID = getText(buffer, TEXT_SIZE);
        }

        public byte[] combindContent() {
            ByteBuffer buffer = newBuffer(getTotalSize());
            buffer.putInt(record_quality).putInt(record_duration).putInt(photo_quality).putInt(white_balance)
                    .putInt(exposure).putInt(boot_record).putInt(language).putInt(watermark)
                    .putInt(record_switch).putInt(mute).putInt(smart_detect).putInt(impact_sensitivity)
                    .putInt(frontcar_crash_sensitivity).putInt(shotRecord);
            putText(buffer, firmware_version, TEXT_SIZE);
            putText(buffer, buildTime, TEXT_SIZE);
            putText(buffer, manufacturer, TEXT_SIZE);
            putText(buffer, otaVersion, TEXT_SIZE);
            putText(buffer, wifiPsd, TEXT_SIZE);
            putText(buffer, productSN, TEXT_SIZE);
            putText(buffer, productMAC, TEXT_SIZE);
            putText(buffer, productCPUID, TEXT_SIZE);
            return buffer.array();
        }

        public static int getTotalSize() {
            return 14 * 4 + 8 * TEXT_SIZE;
        }
    }

    /**
     * Set the recorder's clock: month 1-12, hour 0-23.
     */
    public static class AW_cdr_set_time {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public int second;

        public AW_cdr_set_time(byte[] data) {
            ByteBuffer buffer = readBuffer(data, 0, getTotalSize());
            year = buffer.getInt();
            month = buffer.getInt();
            day = buffer.getInt();
            hour = buffer.getInt();
            minute = buffer.getInt();
            second = buffer.getInt();
        }

        public static byte[] combindContent(int year, int month, int day, int hour, int minute, int second) {
            return newBuffer(getTotalSize()).putInt(year).putInt(month).putInt(day).putInt(hour).putInt(minute)
                    .putInt(second).array();
        }

        public static int getTotalSize() {
            return 6 * 4;
        }
    }

    /**
     * Change the recorder's Wi-Fi password: SSID, old and new password (UTF-8 text).
     */
    public static class AW_cdr_wifi_setting {
        private static final int TEXT_SIZE = 64;

        public byte[] ssid;
        public byte[] oldPassword;
        public byte[] newPassword;

        public AW_cdr_wifi_setting(byte[] data) {
            ByteBuffer buffer = readBuffer(data, 0, getTotalSize());
            ssid = getText(buffer, TEXT_SIZE);
            oldPassword = getText(buffer, TEXT_SIZE);
            newPassword = getText(buffer, TEXT_SIZE);
        }

        public static byte[] combindContent(byte[] ssid, byte[] oldPassword, byte[] newPassword) {
            ByteBuffer buffer = newBuffer(getTotalSize());
            putText(buffer, ssid, TEXT_SIZE);
            putText(buffer, oldPassword, TEXT_SIZE);
            putText(buffer, newPassword, TEXT_SIZE);
            return buffer.array();
        }

        public static int getTotalSize() {
            return 3 * TEXT_SIZE;
        }
    }

    /**
     * Where the recorder fetches a firmware image (OTA): the phone's address and port as ASCII text.
     */
    public static class AW_cdr_ota_adress {
        private static final int IP_SIZE = 32;
        private static final int PORT_SIZE = 16;

        public byte[] ip;
        public byte[] port;

        public AW_cdr_ota_adress(byte[] data) {
            ByteBuffer buffer = readBuffer(data, 0, getTotalSize());
            ip = getText(buffer, IP_SIZE);
            port = getText(buffer, PORT_SIZE);
        }

        public static byte[] combindContent(byte[] ip, byte[] port) {
            ByteBuffer buffer = newBuffer(getTotalSize());
            putText(buffer, ip, IP_SIZE);
            putText(buffer, port, PORT_SIZE);
            return buffer.array();
        }

        public static int getTotalSize() {
            return IP_SIZE + PORT_SIZE;
        }
    }

    /**
     * A file on the recorder's card, by its device path (UTF-8 text), e.g. to delete it.
     */
    public static class AW_cdr_handle_file {
        private static final int PATH_SIZE = 256;

        public byte[] path;

        public AW_cdr_handle_file(byte[] data) {
            path = getText(readBuffer(data, 0, getTotalSize()), PATH_SIZE);
        }

        public static byte[] combindContent(byte[] path) {
            ByteBuffer buffer = newBuffer(getTotalSize());
            putText(buffer, path, PATH_SIZE);
            return buffer.array();
        }

        public static int getTotalSize() {
            return PATH_SIZE;
        }
    }

    /**
     * A recorder's answer to a LAN search: its UID and IP address (text).
     */
    public static class LanSearchInfo {
        private static final int UID_SIZE = 32;
        private static final int IP_SIZE = 16;

        public byte[] UID;
        public byte[] IP;

        public LanSearchInfo(byte[] data, int offset) {
            ByteBuffer buffer = readBuffer(data, offset, getTotalSize());
            UID = getText(buffer, UID_SIZE);
            IP = getText(buffer, IP_SIZE);
        }

        public static byte[] combindContent(byte[] uid, byte[] ip) {
            ByteBuffer buffer = newBuffer(getTotalSize());
            putText(buffer, uid, UID_SIZE);
            putText(buffer, ip, IP_SIZE);
            return buffer.array();
        }

        public static int getTotalSize() {
            return UID_SIZE + IP_SIZE;
        }
    }
}
