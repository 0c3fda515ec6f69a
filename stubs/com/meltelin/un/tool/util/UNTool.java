/*
 * Stand-in for the recorder (dash cam) SDK's front end, written from the app's callers. No device
 * is reached: this is a plain in-process recorder. It answers a LAN search (event 12322 with a
 * LanSearchInfo), a connect (12289 with a session id, 12290 on failure) and each IOCtrl command N
 * with its reply N+1, from the state it holds: settings, recording, sound, camera, clock, Wi-Fi
 * password, and a TF card that is the folder System.getProperty("standin.card",
 * "target/standin/extsd") standing for the device path /mnt/extsd. Replies and events reach the
 * app's listener on the main thread.
 *
 * Test hooks: system properties standin.nodevice=true (no recorder answers) and
 * standin.nocard=true (no card in the recorder), or the static setters setDeviceOn / setCardIn;
 * setRefusal makes it refuse set commands; pressRecordButton and shortRecord are its own buttons;
 * reset() drops the recorder's state. getReceived(), getConfig() and the other getters show its
 * state.
 */
package com.meltelin.un.tool.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.video.UNVideoViewHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class UNTool {
    private static final String TAG = "UNTool";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The recorder's identity. */
    public static final String DEVICE_UID = "STANDIN-X1-000001";
    public static final String DEVICE_IP = "192.168.100.1";
    public static final String DEVICE_CARD_PATH = "/mnt/extsd";
    /** Nominal size of the card, in MB. */
    public static final int CARD_TOTAL_MB = 15200;
    /** The OTA image is fetched from this host, at the port the app names. */
    private static final String OTA_HOST = "127.0.0.1";

    private static UNTool instance;
    private static boolean deviceOn = !Boolean.getBoolean("standin.nodevice");
    private static boolean cardIn = !Boolean.getBoolean("standin.nocard");
    private static int refusal;

    private Context context;
    private UNToolCallbackListener listener;
    private int sessionId;
    private int nextSessionId = 1;
    private UNVideoViewHelper streamHelper;
    private UNIOCtrlDefs.AW_cdr_net_config_cdr config = defaultConfig();
    private int camera;
    private String clock = "";
    private int appState;
    private long otaBytes = -1;
    private final List<IOCtrlMessage> received = new ArrayList<IOCtrlMessage>();

    public static synchronized UNTool getInstance() {
        if (instance == null) {
            instance = new UNTool();
        }
        return instance;
    }

    /**
     * Test hook: a fresh recorder with default settings; device and card as the system
     * properties say.
     */
    public static synchronized void reset() {
        instance = null;
        deviceOn = !Boolean.getBoolean("standin.nodevice");
        cardIn = !Boolean.getBoolean("standin.nocard");
        refusal = 0;
    }

    /**
     * Test hook: with a non-zero value the recorder refuses every set command: the command is not
     * carried out and its reply carries this value. Reads (41012, 41002) are still answered.
     */
    public static void setRefusal(int value) {
        refusal = value;
    }

    /**
     * Test hook: the recorder's own record button. Recording starts or stops; with a session open
     * the recorder reports 41065 (recording) or 41066 (stopped).
     */
    public static void pressRecordButton(boolean on) {
        UNTool tool = getInstance();
        synchronized (tool) {
            tool.config.record_switch = on ? 1 : 0;
            if (tool.sessionId != 0) {
                tool.event(on ? 41065 : 41066, null);
            }
        }
    }

    /**
     * Test hook: the recorder's short-record button. With a session open it reports 41057, writes
     * the clip to the card under that name and reports 41058 with "<device path>;".
     */
    public static void shortRecord(String name) throws IOException {
        UNTool tool = getInstance();
        synchronized (tool) {
            if (tool.sessionId == 0 || !cardIn) {
                return;
            }
            tool.event(41057, null);
            File clip = new File(getCardDir(), name);
            clip.getParentFile().mkdirs();
            java.nio.file.Files.write(clip.toPath(), new byte[4096]);
            tool.event(41058, (DEVICE_CARD_PATH + "/" + name + ";").getBytes(UTF8));
        }
    }

    /**
     * Test hook: switches the recorder on or off. Switching it off while a session is open reports
     * 41072 (shutting down) and ends the session.
     */
    public static void setDeviceOn(boolean on) {
        UNTool tool = getInstance();
        synchronized (tool) {
            deviceOn = on;
            if (!on && tool.sessionId != 0) {
                tool.event(41072, null);
                tool.closeSession();
            }
        }
    }

    public static boolean isDeviceOn() {
        return deviceOn;
    }

    /**
     * Test hook: inserts or removes the card. While a session is open the recorder reports 41069
     * (1 inserted, 0 removed); removing the card stops recording.
     */
    public static void setCardIn(boolean in) {
        UNTool tool = getInstance();
        synchronized (tool) {
            boolean changed = cardIn != in;
            cardIn = in;
            if (!in) {
                tool.config.record_switch = 0;
            }
            if (changed && tool.sessionId != 0) {
                tool.event(41069, UNIOCtrlDefs.AW_cdr_cmd_resp.combindContent(in ? 1 : 0));
            }
        }
    }

    public static boolean isCardIn() {
        return cardIn;
    }

    /**
     * The folder that stands for the recorder's card (/mnt/extsd).
     */
    public static File getCardDir() {
        return new File(System.getProperty("standin.card", "target/standin/extsd"));
    }

    public synchronized void initTool(Context context) {
        this.context = context.getApplicationContext();
        UNLog.debug_print(0, TAG, "initTool");
    }

    public synchronized void setCallbackListener(UNToolCallbackListener listener) {
        this.listener = listener;
    }

    /**
     * Releases the context given to initTool.
     */
    public synchronized void unBindUNService(Context context) {
        this.context = null;
    }

    /**
     * Ends the session and the stream, and forgets the listener.
     */
    public synchronized void stopUNService(Context context) {
        closeSession();
        this.listener = null;
        this.context = null;
    }

    /**
     * LAN search: a recorder that is on answers with event 12322.
     */
    public synchronized void sendSearchDevice() {
        if (deviceOn) {
            event(12322, UNIOCtrlDefs.LanSearchInfo.combindContent(DEVICE_UID.getBytes(UTF8),
                    DEVICE_IP.getBytes(UTF8)));
        }
    }

    /**
     * Opens a session: 12289 carries the new session id, 12290 says no recorder with this UID answered.
     */
    public synchronized void sendConnectDevice(String uid, String password) {
        if (deviceOn && DEVICE_UID.equals(uid)) {
            closeSession();
            sessionId = nextSessionId++;
            event(12289, null);
        } else {
            post(new IOCtrlReturnMsg(12290, 0, null));
        }
    }

    public synchronized void sendStartVideoStream(UNVideoViewHelper helper, int sid) {
        if (isSession(sid) && helper != null) {
            streamHelper = helper;
            helper.startStream();
        }
    }

    public synchronized void sendStopVideoStream(int sid) {
        if (streamHelper != null) {
            streamHelper.stopStream();
            streamHelper = null;
        }
    }

    /**
     * Carries out one command and replies with type N+1. Commands for another session than the
     * open one get no reply.
     */
    public synchronized void sendIOCtrlMsg(IOCtrlMessage msg) {
        received.add(msg);
        int type = msg.getIOCTRLType();
        UNLog.debug_print(0, TAG, "sendIOCtrlMsg type = " + type + ", sid = " + msg.getSid());
        if (!isSession(msg.getSid())) {
            return;
        }
        if (refusal != 0 && type != 41012 && type != 41002) {
            respond(type, refusal);
            return;
        }
        byte[] data = msg.getData();
        switch (type) {
            case 41012: // read the settings
                event(41013, config.combindContent());
                break;
            case 41002: // card capacity
                event(41003, cardIn ? UNIOCtrlDefs.AW_cdr_tf_capacity.combindContent(remainMb(), CARD_TOTAL_MB)
                        : UNIOCtrlDefs.AW_cdr_tf_capacity.combindContent(0, 0));
                break;
            case 41014: // switch camera; the reply is the camera now shown
                camera = camera == 0 ? 1 : 0;
                respond(type, camera);
                break;
            case 40977: {
                UNIOCtrlDefs.AW_cdr_set_time time = new UNIOCtrlDefs.AW_cdr_set_time(data);
                clock = String.format("%04d-%02d-%02d %02d:%02d:%02d", time.year, time.month, time.day,
                        time.hour, time.minute, time.second);
                respond(type, 0);
                break;
            }
            case 41009: {
                UNIOCtrlDefs.AW_cdr_wifi_setting wifi = new UNIOCtrlDefs.AW_cdr_wifi_setting(data);
                boolean match = UNIOCtrlDefs.toText(wifi.oldPassword).equals(UNIOCtrlDefs.toText(config.wifiPsd));
                if (match) {
                    config.wifiPsd = wifi.newPassword;
                }
                respond(type, match ? 0 : -1);
                break;
            }
            case 41004: { // delete a file
                File file = cardFile(UNIOCtrlDefs.toText(new UNIOCtrlDefs.AW_cdr_handle_file(data).path));
                respond(type, cardIn && file != null && file.isFile() && file.delete() ? 0 : -1);
                break;
            }
            case 41016: { // take a photo onto the card (photo/<yyyyMMddHHmmss>.jpg); needs a card
                File photo = new File(getCardDir(), "photo/"
                        + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".jpg");
                respond(type, cardIn && writePhoto(photo) ? 0 : -1);
                break;
            }
            case 40991: // format the card
                if (cardIn) {
                    File dir = getCardDir();
                    dir.mkdirs();
                    deleteContents(dir);
                }
                respond(type, cardIn ? 0 : -1);
                break;
            case 41018: { // start (1) or stop (0) recording; recording needs a card
                int value = new UNIOCtrlDefs.AW_cdr_set_cmd(data).value;
                if (value == 0 || cardIn) {
                    config.record_switch = value;
                    respond(type, 0);
                } else {
                    respond(type, -1);
                }
                break;
            }
            case 41044: // factory reset
                config = defaultConfig();
                camera = 0;
                respond(type, 0);
                break;
            case 41022: // the app is in front (1) or has left (0)
                appState = new UNIOCtrlDefs.AW_cdr_set_cmd(data).value;
                respond(type, 0);
                break;
            case 41067: // fetch a firmware image from the phone
                fetchFirmware(new UNIOCtrlDefs.AW_cdr_ota_adress(data));
                break;
            case 41070: { // the ADAS data file (/mnt/extsd/.db) was taken: delete it
                File db = new File(getCardDir(), ".db");
                respond(type, db.isFile() && db.delete() ? 0 : -1);
                break;
            }
            default:
                respond(type, storeSetting(type, new UNIOCtrlDefs.AW_cdr_set_cmd(data).value) ? 0 : -1);
                break;
        }
    }

    /**
     * One-value settings by their set command; false for a command this recorder does not know.
     */
    private boolean storeSetting(int type, int value) {
        switch (type) {
            case 40961:
                config.record_quality = value;
                return true;
            case 40963:
                config.record_duration = value;
                return true;
            case 40967:
                config.white_balance = value;
                return true;
            case 40969:
                config.exposure = value;
                return true;
            case 40973:
                config.mute = value;
                return true;
            case 40981:
                config.smart_detect = value;
                return true;
            case 40983:
                config.frontcar_crash_sensitivity = value;
                return true;
            case 40985:
                config.impact_sensitivity = value;
                return true;
            case 40989:
                config.watermark = value;
                return true;
            case 41059:
                config.shotRecord = value;
                return true;
            default:
                return false;
        }
    }

    /**
     * Connects to the phone at the port the app names (on this machine: 127.0.0.1) and reads the
     * image to its end, then replies 41068. The app opens its server socket on another thread,
     * so a refused connection is tried again for a few seconds.
     */
    private void fetchFirmware(UNIOCtrlDefs.AW_cdr_ota_adress address) {
        final int port = Integer.parseInt(UNIOCtrlDefs.toText(address.port).trim());
        new Thread("standin-ota") {
            @Override
            public void run() {
                long count = -1;
                for (int i = 0; i < 50 && count < 0; i++) {
                    try {
                        Socket socket = new Socket(OTA_HOST, port);
                        InputStream in = socket.getInputStream();
                        byte[] buffer = new byte[8192];
                        long total = 0;
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            total += len;
                        }
                        socket.close();
                        count = total;
                    } catch (ConnectException e) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            break;
                        }
                    } catch (IOException e) {
                        UNLog.debug_print(3, TAG, "OTA read failed: " + e);
                        break;
                    }
                }
                synchronized (UNTool.this) {
                    otaBytes = count;
                    UNLog.debug_print(0, TAG, "OTA image received: " + count + " bytes");
                    respond(41067, count >= 0 ? 0 : -1);
                }
            }
        }.start();
    }

    private static UNIOCtrlDefs.AW_cdr_net_config_cdr defaultConfig() {
        UNIOCtrlDefs.AW_cdr_net_config_cdr cfg = new UNIOCtrlDefs.AW_cdr_net_config_cdr();
        cfg.boot_record = 1;
        cfg.watermark = 1;
        cfg.record_switch = 1;
        cfg.shotRecord = 1;
        cfg.firmware_version = "V1.0.0".getBytes(UTF8);
        cfg.buildTime = "1496318400".getBytes(UTF8);
        cfg.manufacturer = "standin".getBytes(UTF8);
        cfg.otaVersion = "X1-V1.0.0".getBytes(UTF8);
        cfg.wifiPsd = "12345678".getBytes(UTF8);
        cfg.productSN = "SN20170601000001".getBytes(UTF8);
        cfg.productMAC = "02:00:00:00:00:01".getBytes(UTF8);
        cfg.productCPUID = "0000000000000001".getBytes(UTF8);
        return cfg;
    }

    private boolean isSession(int sid) {
        return deviceOn && sessionId != 0 && sid == sessionId;
    }

    private void closeSession() {
        sendStopVideoStream(sessionId);
        sessionId = 0;
    }

    /**
     * The card file for a device path under /mnt/extsd; null for a path outside the card.
     */
    private static File cardFile(String devicePath) {
        if (!devicePath.startsWith(DEVICE_CARD_PATH + "/")) {
            return null;
        }
        File dir = getCardDir();
        File file = new File(dir, devicePath.substring(DEVICE_CARD_PATH.length() + 1));
        try {
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes a small JPEG, as the recorder's camera would; false if it cannot. */
    private static boolean writePhoto(File photo) {
        photo.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            return android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            return false;
        }
    }

    private static int remainMb() {
        long used = sizeOf(getCardDir());
        long usedMb = (used + 1024 * 1024 - 1) / (1024 * 1024);
        return (int) Math.max(0, CARD_TOTAL_MB - usedMb);
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteContents(child);
                }
                child.delete();
            }
        }
    }

    private void respond(int command, int value) {
        event(command + 1, UNIOCtrlDefs.AW_cdr_cmd_resp.combindContent(value));
    }

    private void event(int type, byte[] data) {
        post(new IOCtrlReturnMsg(type, sessionId, data));
    }

    /**
     * Hands a reply or event to the listener on the main thread.
     */
    private void post(final IOCtrlReturnMsg msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UNToolCallbackListener target;
                synchronized (UNTool.this) {
                    target = listener;
                }
                if (target != null) {
                    target.handleUNToolCallback(msg);
                }
            }
        });
    }

    /*------------------------ State, for tests -------------------------*/

    /** Every command received, in order. */
    public synchronized List<IOCtrlMessage> getReceived() {
        return new ArrayList<IOCtrlMessage>(received);
    }

    public synchronized IOCtrlMessage getLastReceived() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    /** A copy of the current settings, as 41013 would report them. */
    public synchronized UNIOCtrlDefs.AW_cdr_net_config_cdr getConfig() {
        return new UNIOCtrlDefs.AW_cdr_net_config_cdr(config.combindContent());
    }

    /** The open session's id, 0 when none. */
    public synchronized int getSessionId() {
        return sessionId;
    }

    public synchronized boolean isStreaming() {
        return streamHelper != null;
    }

    /** 0 or 1: the camera shown. */
    public synchronized int getCamera() {
        return camera;
    }

    /** The clock last set by 40977 ("yyyy-MM-dd HH:mm:ss"), "" before. */
    public synchronized String getClock() {
        return clock;
    }

    /** The last 41022 value: 1 the app is in front, 0 it has left. */
    public synchronized int getAppState() {
        return appState;
    }

    /** Bytes of the last firmware image read after 41067; -1 if none was read. */
    public synchronized long getOtaBytes() {
        return otaBytes;
    }

    public interface UNToolCallbackListener {
        void handleUNToolCallback(IOCtrlReturnMsg msg);
    }
}
