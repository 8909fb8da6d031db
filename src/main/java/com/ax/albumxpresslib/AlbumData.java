/*
 * Serializable record of five package-visible strings with no methods; callers set and read the
 * fields directly.
 */
package com.ax.albumxpresslib;

import java.io.Serializable;

public class AlbumData implements Serializable
{
    String albumPreview;
    String bookShelfUrl;
    String basePath;
    String modifiedDate;
    String completeFilePath;
}
