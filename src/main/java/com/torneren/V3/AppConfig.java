/*
 * Holds app-wide constants: remote endpoints for app, OTA and client-info requests, the file-name
 * prefix, the firmware image file name, and the device's fixed local base and SD-card URLs.
 */
package com.torneren.V3;

import com.torneren.V3.model.X1File;

import java.util.List;

public class AppConfig {
    public static final String API_BASE_URL = "http://api.dashcam.example/";
    public static final String APP_UPDATE_URL = "http://awapi.dashcam.example/awclient/app_up?";
    public static final String OTA_UPDATE_URL = "http://awapi.dashcam.example/awclient/ota_up?";
    public static final String CLIENT_INFO_URL = "http://awapi.dashcam.example/awclient/client_info?";

    public static final String FILE_PREFIX = "CDR_V3_";
    public static final String FULL_IMAGE_FILE_NAME = "full_img.fex";

    public static final String DEVICE_BASE_URL = "http://192.168.100.1:80";
    public static final String DEVICE_SD_URL = "http://192.168.100.1:80/mnt/extsd";
    public final static String DEMO_VIDEO_URL = "http://v.qq.com/boke/page/t/0/v/t0151i0mnqv.html";

    /**
     * Static and non-final, so any code may replace or change this list; it starts as null.
     */
    public static List<X1File> x1Files;

}
