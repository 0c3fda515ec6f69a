/*
 * Describes one photo or video file: name, size, local location, remote URL, thumbnails, creation
 * time, and flags for editing, selection and section. The String and File constructors derive the
 * name from the location and the type from the name's extension. The no-arg constructor leaves
 * every field for the setters. Serializable, with a fixed serialVersionUID so stored or passed
 * instances keep deserializing while the field set is unchanged.
 */
package com.torneren.V3.model;

import com.torneren.V3.util.common.StringUtils;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.io.Serializable;

public class X1File implements Serializable {

    private static final long serialVersionUID = -5298264228679096986L;

    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;

    public static final int STATE_IN_INIT = 0;
    public static final int STATE_IN_DOWNLOAD_DIR = 1;
    public static final int STATE_IN_MEDIA_DIR = 2;

    public static final String SOS = "SOS";

    /**
     * Extensions are tested with String.contains against this whole slash-separated string, so
     * e.g. "png" or "JPEG" is found; "mp4" is not found here and falls through to VIDEO.
     */
    public static final String PHOTO = "jpg/JPG/jpeg/JPEG/png/PNG";
    public static final String VIDEO = "mp4/MP4";

    public static final String PARAM_INDEX = "param_index";
    public static final String PARAM_URLS = "param_urls";

    private String name;
    private long size;
    private String location;
    private String url;
    private int type;
    private boolean isEditing;
    private String thumbUrl;
    private String thumbLocal;
    private String createTime;
    private boolean isSelected;
    private int mSection;


    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isEditing() {
        return isEditing;
    }

    public String getThumbLocal() {
        return thumbLocal;
    }

    public void setThumbLocal(String thumbLocal) {
        this.thumbLocal = thumbLocal;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setEditing(boolean editing) {
        isEditing = editing;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSection() {
        return mSection;
    }

    public void setSection(int section) {
        mSection = section;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public X1File() {
        super();
    }


    /**
     * Delegates to the path constructor, then records the length; File.length gives 0 for a
     * missing file.
     */
    public X1File(File file) {
        this(file.getPath());
        size = file.length();
    }

    /**
     * The location must be non-null, since getFileNameByLocation calls contains on it. url starts
     * as an empty string, not null.
     */
    public X1File(String location) {
        super();
        this.name = getFileNameByLocation(location);
        this.type = getFileTypeByFileName(name);
        this.location = location;
        this.url = "";
        isEditing = false;
    }

    /**
     * '&' takes precedence over '/': "dir/a&b.jpg" gives "b.jpg", "dir/x.mp4" gives "x.mp4", and a
     * location with neither separator is returned whole.
     */
    private String getFileNameByLocation(String location) {
        if (location.contains("&")) {
            location = location.substring(location.lastIndexOf("&") + 1);
        } else if (location.contains("/")) {
            location = location.substring(location.lastIndexOf("/") + 1);
        }
        return location;
    }

    /**
     * Any null, empty or unrecognised extension falls back to TYPE_PHOTO, so only an extension
     * found in VIDEO yields TYPE_VIDEO.
     */
    private int getFileTypeByFileName(String name) {
        String extension = CCGlobal.getExtensionName(name);
        if (extension != null && !"".equals(extension)) {
            if (PHOTO.contains(extension)) {
                return TYPE_PHOTO;
            } else if (VIDEO.contains(extension)) {
                return TYPE_VIDEO;
            }
        }

        return TYPE_PHOTO;
    }

    @Override
    public String toString() {
        // Labels itself "CCFile" and leaves out the thumbnails, creation time, selection and
        // section.
        return "CCFile [name=" + name + ", size=" + size + ", location="
                + location + ", url=" + url + ", type=" + type + ", isEditing="
                + isEditing + "]";
    }

    /**
     * Files are equal by name, and hashCode follows it. Two files with empty names are never
     * equal, not even to themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof X1File) {
            X1File file = (X1File) obj;
            if (!StringUtils.isEmpty(name)
                    && !StringUtils.isEmpty(file.name)) {
                return name.equals(file.name);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, so equal files share a bucket; a null name hashes
        // to 0.
        return name == null ? 0 : name.hashCode();
    }
}
