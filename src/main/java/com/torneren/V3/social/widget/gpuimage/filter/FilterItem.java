/*
 * An immutable record that pairs a display name with a FilterType and an integer tag. All three
 * are set once in the constructor and read through getters.
 */
package com.torneren.V3.social.widget.gpuimage.filter;

import com.torneren.V3.social.widget.gpuimage.util.GPUImageFilterTools.FilterType;

public class FilterItem {
    private FilterType type;
    private int tag;
    private String name;

    public FilterItem(String name, FilterType type, int tag) {
        this.type = type;
        this.tag = tag;
        this.name = name;
    }

    public FilterType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getTag() {
        return tag;
    }
}
