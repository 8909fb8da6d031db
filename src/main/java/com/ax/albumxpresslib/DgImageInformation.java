package com.ax.albumxpresslib;

import android.graphics.Bitmap;

// Holds an image bitmap and its download state
public class DgImageInformation {

    Bitmap bitmap = null;
    int bitmapStatus = 0;
}
