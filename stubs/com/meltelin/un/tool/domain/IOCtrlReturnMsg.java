/*
 * Stand-in for the recorder (dash cam) SDK's reply/event message, written from the app's callers.
 * Serializable because the app passes it in a broadcast Intent extra.
 */
package com.meltelin.un.tool.domain;

import java.io.Serializable;

/**
 * One reply or event from the recorder: its IOCtrl type, the session id and the payload bytes.
 */
public class IOCtrlReturnMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int type;
    private final int sid;
    private final byte[] data;

    public IOCtrlReturnMsg(int type, int sid, byte[] data) {
        this.type = type;
        this.sid = sid;
        this.data = data;
    }

    public int getIOCTRLType() {
        return type;
    }

    public int getSid() {
        return sid;
    }

    public byte[] getData() {
        return data;
    }
}
