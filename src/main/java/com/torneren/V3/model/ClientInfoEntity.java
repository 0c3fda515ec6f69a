/*
 * Holds a service response payload whose data is a ClientInfo: a token plus a set of URL strings.
 * They are exposed through plain getters and setters and nothing here fills or checks them.
 */
package com.torneren.V3.model;

public class ClientInfoEntity extends ServiceBaseEntity {
    public ClientInfo getData() {
        return data;
    }

    public void setData(ClientInfo data) {
        this.data = data;
    }

    /**
     * Null until setData is called; getData returns whatever was last set.
     */
    private ClientInfo data;

    /**
     * Static nested class, so instances can be created without an enclosing ClientInfoEntity. Each
     * field is an independent string with no defaults or validation.
     */
    public static class ClientInfo {
        private String token;
        private String adas_up_url;
        private String gps_up_url;
        private String obd_up_url;
        private String zongan_url;
        private String adas_introduce_url;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getAdas_up_url() {
            return adas_up_url;
        }

        public void setAdas_up_url(String adas_up_url) {
            this.adas_up_url = adas_up_url;
        }

        public String getGps_up_url() {
            return gps_up_url;
        }

        public void setGps_up_url(String gps_up_url) {
            this.gps_up_url = gps_up_url;
        }

        public String getObd_up_url() {
            return obd_up_url;
        }

        public void setObd_up_url(String obd_up_url) {
            this.obd_up_url = obd_up_url;
        }

        public String getZongan_url() {
            return zongan_url;
        }

        public void setZongan_url(String zongan_url) {
            this.zongan_url = zongan_url;
        }

        public String getAdas_introduce_url() {
            return adas_introduce_url;
        }

        public void setAdas_introduce_url(String adas_introduce_url) {
            this.adas_introduce_url = adas_introduce_url;
        }
    }
}
