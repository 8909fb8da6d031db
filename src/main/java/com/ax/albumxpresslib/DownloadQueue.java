/*
 * Field-only holder pairing a Context with eight package-visible strings; callers set and read
 * them directly.
 */
package com.ax.albumxpresslib;

import android.content.Context;

public  class DownloadQueue {
    Context ctx;
    String basePath;
    String fileSizeBytes;
    String localFileBasePath;
    String downloaded;
    String uploaded;
    String completeFileSdCardPath;
    String albumName;
    String fileName;
}
