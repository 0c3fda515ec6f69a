/*
 * Stand-in for the recorder (dash cam) SDK's outgoing IOCtrl command, written from the app's
 * callers; carried to the in-process stand-in recorder by UNTool.sendIOCtrlMsg.
 */
package com.meltelin.un.tool.domain;

/**
 * One command to the recorder: session id, command number, payload and payload size.
 */
public class IOCtrlMessage {
    private final int sid;
    private final int ioType;
    private final byte[] data;
    private final int size;

    /**
     * @param data payload packed by a UNIOCtrlDefs struct; null with size 0 for commands without one
     */
    public IOCtrlMessage(int sid, int ioType, byte[] data, int size) {
        this.sid = sid;
        this.ioType = ioType;
        this.data = data;
        this.size = size;
    }

    public int getSid() {
        return sid;
    }

    public int getIOCTRLType() {
        return ioType;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }
}
