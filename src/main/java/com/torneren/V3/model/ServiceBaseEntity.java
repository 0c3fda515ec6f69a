/*
 * Result code shared by server responses; subclasses add their data field.
 */
package com.torneren.V3.model;

/**
 * 服务器响应的公共部分：code为0表示成功
 */
public class ServiceBaseEntity {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
