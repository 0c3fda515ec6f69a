/*
 * Mutable record of one recorder, created with the Wi-Fi name it was found on and filled in as the
 * app learns more: the uid and ip from the LAN search, the session id and state once connected,
 * then the identity, version, storage and settings values the device reports. Only the ssid is
 * fixed at construction; every other field keeps its Java default until a setter runs, except the
 * password, which starts at CCGlobal.DEFAULT_WIFI_PWD and has no setter. No setter validates or
 * converts its value.
 */
package com.torneren.V3.model;

import com.meltelin.un.tool.util.CCGlobal;

/**
 * 记录仪：LAN搜索得到的uid/ip，连接会话id，以及设备上报的配置、版本和存储信息
 */
public class X1Device {

    /** 搜索到设备时手机所连的Wi-Fi名称 **/
    private String ssid;
    /**
     * With ip, what the LAN search reports for the device; both stay null until set.
     */
    private String uid;
    private String ip;
    /** 0 已搜索到，2 已连接 **/
    private int state;
    /** 连接会话id，发送IOCtrl命令时使用 **/
    private int sid;
    /** 连接设备的密码，应用内不修改，使用设备默认密码 **/
    private String password = CCGlobal.DEFAULT_WIFI_PWD;
    /**
     * Separate from password: this one has a setter, password does not.
     */
    private String ssidpwd;
    /**
     * Identity and version strings are stored exactly as the device reports them.
     */
    private String manufacturer;
    private String otaVersion;
    private String firmware_version;
    private String buildTime;
    private String devSN;
    private String devMAC;
    private String devCPUID;
    /** 存储卡剩余与总容量 **/
    private long remain;
    /**
     * Nothing here checks that remain is at most total; both stay 0 until the device reports them.
     */
    private long total;
    private long wonSize;
    private long warnSize;
    /**
     * Settings are the integer codes the recorder reports, stored unchanged; the meaning of each
     * code is not defined in this class.
     */
    private int record_switch;
    private int record_sound;
    private int record_quality;
    private int record_duration;
    private int white_balance;
    private int exposure;
    private int watermark;
    private int smartDetect;
    private int gSensor_sensitivity;
    private int crash_sensitivity;
    private int short_record;
    private int record_delay_tm;
    private int photo_quality;
    private int boot_record;
    private int language;
    private int take_photo;

    /**
     * Before the search and connection fill the fields, getUid returns null and getSid returns 0.
     */
    public X1Device(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Any int is stored, not only the two values listed on the field.
     */
    public void setState(int state) {
        this.state = state;
    }

    public int getSid() {
        return sid;
    }

    /**
     * Overwrites the previous session id; nothing here resets it to 0.
     */
    public void setSid(int sid) {
        this.sid = sid;
    }

    /**
     * Always the default, since nothing in the class changes password after construction.
     */
    public String getPassword() {
        return password;
    }

    public String getSsidpwd() {
        return ssidpwd;
    }

    public void setSsidpwd(String ssidpwd) {
        this.ssidpwd = ssidpwd;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getOtaVersion() {
        return otaVersion;
    }

    public void setOtaVersion(String otaVersion) {
        this.otaVersion = otaVersion;
    }

    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public void setDevSN(String devSN) {
        this.devSN = devSN;
    }

    public void setDevMAC(String devMAC) {
        this.devMAC = devMAC;
    }

    public void setDevCPUID(String devCPUID) {
        this.devCPUID = devCPUID;
    }

    public long getRemain() {
        return remain;
    }

    /**
     * Any value is stored, including negatives, in whatever unit the device sends.
     */
    public void setRemain(long remain) {
        this.remain = remain;
    }

    public long getTotal() {
        return total;
    }

    /**
     * Total is set on its own, so remain and total can come from different reports if they are set
     * at different times.
     */
    public void setTotal(long total) {
        this.total = total;
    }

    public void setWonSize(long wonSize) {
        this.wonSize = wonSize;
    }

    public void setWarnSize(long warnSize) {
        this.warnSize = warnSize;
    }

    public int getRecord_switch() {
        return record_switch;
    }

    public void setRecord_switch(int record_switch) {
        this.record_switch = record_switch;
    }

    public int getRecord_sound() {
        return record_sound;
    }

    public void setRecord_sound(int record_sound) {
        this.record_sound = record_sound;
    }

    public int getRecord_quality() {
        return record_quality;
    }

    public void setRecord_quality(int record_quality) {
        this.record_quality = record_quality;
    }

    public int getRecord_duration() {
        return record_duration;
    }

    public void setRecord_duration(int record_duration) {
        this.record_duration = record_duration;
    }

    public int getWhite_balance() {
        return white_balance;
    }

    public void setWhite_balance(int white_balance) {
        this.white_balance = white_balance;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getWatermark() {
        return watermark;
    }

    public void setWatermark(int watermark) {
        this.watermark = watermark;
    }

    public int getSmartDetect() {
        return smartDetect;
    }

    public void setSmartDetect(int smartDetect) {
        this.smartDetect = smartDetect;
    }

    public int getgSensor_sensitivity() {
        return gSensor_sensitivity;
    }

    public void setgSensor_sensitivity(int gSensor_sensitivity) {
        this.gSensor_sensitivity = gSensor_sensitivity;
    }

    public int getCrash_sensitivity() {
        return crash_sensitivity;
    }

    public void setCrash_sensitivity(int crash_sensitivity) {
        this.crash_sensitivity = crash_sensitivity;
    }

    public int getShort_record() {
        return short_record;
    }

    public void setShort_record(int short_record) {
        this.short_record = short_record;
    }

    public void setRecord_delay_tm(int record_delay_tm) {
        this.record_delay_tm = record_delay_tm;
    }

    public void setPhoto_quality(int photo_quality) {
        this.photo_quality = photo_quality;
    }

    public void setBoot_record(int boot_record) {
        this.boot_record = boot_record;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setTake_photo(int take_photo) {
        this.take_photo = take_photo;
    }
}
