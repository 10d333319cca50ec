// Stand-in for PictureSelector 2.x (com.luck.picture.lib): the media kinds the picker can offer.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private PictureMimeType() {
    }

    /** Images only (the picker's "of image" kind). */
    public static int v() {
        return 1;
    }
}
