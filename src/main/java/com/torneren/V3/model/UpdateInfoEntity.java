/*
 * Update check response: the shared result code plus one UpdateInfo. UpdateInfo is Serializable so
 * it can be held inside the Serializable ManufacturerVersionEntity, and its accessors keep the
 * snake_case field names, such as getUp_flag and getDownload_url.
 */
package com.torneren.V3.model;

import java.io.Serializable;

/**
 * App或固件的更新检查响应，data为更新信息
 */
public class UpdateInfoEntity extends ServiceBaseEntity {

    /**
     * Null until set.
     */
    private UpdateInfo data;

    public UpdateInfo getData() {
        return data;
    }

    public void setData(UpdateInfo data) {
        this.data = data;
    }

    /**
     * 更新信息；up_flag为1表示有更新，size为安装包字节数
     */
    public static class UpdateInfo implements Serializable {

        /**
         * A fixed value lets stored instances still read back after compatible changes such as
         * added fields.
         */
        private static final long serialVersionUID = 1L;

        private int up_flag;
        private String md5;
        /**
         * Version code and name are kept as strings, so no numeric comparison happens here.
         */
        private String version_code;
        private String version_name;
        private String desc;
        /**
         * A long, so sizes above the int range fit.
         */
        private long size;
        private String download_url;

        public int getUp_flag() {
            return up_flag;
        }

        public void setUp_flag(int up_flag) {
            this.up_flag = up_flag;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public String getVersion_code() {
            return version_code;
        }

        public void setVersion_code(String version_code) {
            this.version_code = version_code;
        }

        public String getVersion_name() {
            return version_name;
        }

        public void setVersion_name(String version_name) {
            this.version_name = version_name;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getDownload_url() {
            return download_url;
        }

        public void setDownload_url(String download_url) {
            this.download_url = download_url;
        }
    }
}
