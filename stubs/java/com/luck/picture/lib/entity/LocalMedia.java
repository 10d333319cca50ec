// Stand-in for PictureSelector 2.x (com.luck.picture.lib): one picked file.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String cutPath;

    public LocalMedia(String cutPath) {
        this.cutPath = cutPath;
    }

    /** Path of the file to use; there is no crop screen here, so it is the picked file itself. */
    public String getCutPath() {
        return cutPath;
    }
}
