/*
 * One scanned network: its name, signal level and whether it needs a password are fixed when made;
 * only the saved flag can change, and it starts false.
 */
package com.torneren.V3.model;

/**
 * 搜索到的一个Wi-Fi网络；strength为信号等级，用作level-list图标的level
 */
public class X1WiFi {

    private String name;
    private int strength;
    private boolean secured;
    private boolean saved;

    public X1WiFi(String name, int strength, boolean secured) {
        this.name = name;
        this.strength = strength;
        this.secured = secured;
    }

    public String getName() {
        return name;
    }

    public int getStrength() {
        return strength;
    }

    public boolean isSecured() {
        return secured;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
