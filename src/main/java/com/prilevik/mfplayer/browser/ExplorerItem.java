/*
 * One row of the file browser: a folder, a supported file or the ".." parent entry. The image
 * name set by FileChooser picks the icon, and the parent entry alone has no add button.
 */
package com.prilevik.mfplayer.browser;

import androidx.annotation.NonNull;

import com.prilevik.mfplayer.R;

public class ExplorerItem implements Comparable<ExplorerItem> {

    private String name;
    private String data;
    private String date;
    private String path;
    private String image;

    public ExplorerItem(String name, String data, String date, String path, String image) {
        this.name = name;
        this.data = data;
        this.date = date;
        this.path = path;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public String getImage() {
        return image;
    }

    public int getImgId() {
        switch (image) {
            case "directory_icon":
                return R.drawable.directory_icon;
            case "directory_up":
                return R.drawable.directory_up;
            default:
                return R.drawable.ic_music_icon;
        }
    }

    public boolean isMenuEnabled() {
        return !image.equals("directory_up");
    }

    /**
     * Orders by name, ignoring case.
     */
    @Override
    public int compareTo(@NonNull ExplorerItem o) {
        return name.compareToIgnoreCase(o.getName());
    }
}
