// Stand-in for PictureSelector 2.x (com.luck.picture.lib): the picker's options, as the app calls them.
package com.luck.picture.lib;

import android.content.Intent;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.ImageEngine;

/**
 * The system picker is used, so the options for the library's own screens (grid, preview, camera, crop, compress)
 * have no effect here; each only returns this model. Names are kept as the app calls them.
 */
public class PictureSelectionModel {
    private final PictureSelector selector;
    private final int chooseMode;

    PictureSelectionModel(PictureSelector selector, int chooseMode) {
        this.selector = selector;
        this.chooseMode = chooseMode;
    }

    public PictureSelectionModel U(ImageEngine imageEngine) { return this; }
    public PictureSelectionModel V(int maxSelectNum) { return this; }
    public PictureSelectionModel X(int minSelectNum) { return this; }
    public PictureSelectionModel y(int imageSpanCount) { return this; }
    public PictureSelectionModel o0(int selectionMode) { return this; }
    public PictureSelectionModel e0(boolean flag) { return this; }
    public PictureSelectionModel A(boolean flag) { return this; }
    public PictureSelectionModel x(String suffixType) { return this; }
    public PictureSelectionModel T(boolean flag) { return this; }
    public PictureSelectionModel I0(float sizeMultiplier) { return this; }
    public PictureSelectionModel n(boolean enableCrop) { return this; }
    public PictureSelectionModel O0(int aspectRatioX, int aspectRatioY) { return this; }
    public PictureSelectionModel w(boolean flag) { return this; }
    public PictureSelectionModel u(boolean flag) { return this; }
    public PictureSelectionModel e(boolean flag) { return this; }
    public PictureSelectionModel G0(boolean showCropFrame) { return this; }
    public PictureSelectionModel H0(boolean showCropGrid) { return this; }
    public PictureSelectionModel D(boolean flag) { return this; }
    public PictureSelectionModel l0(boolean rotateEnabled) { return this; }
    public PictureSelectionModel m0(boolean scaleEnabled) { return this; }
    public PictureSelectionModel f(boolean flag) { return this; }
    public PictureSelectionModel m(int value) { return this; }
    public PictureSelectionModel d0(boolean flag) { return this; }
    public PictureSelectionModel Z(int minimumCompressSize) { return this; }
    public PictureSelectionModel J0(boolean synOrAsy) { return this; }

    /** forResult(requestCode): opens the system picker; the answer arrives in the activity's onActivityResult. */
    public void q(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(chooseMode == PictureMimeType.v() ? "image/*" : "*/*");
        selector.activity.startActivityForResult(intent, requestCode);
    }
}
