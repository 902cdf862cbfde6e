/*
 * Immutable record of one downloaded file as the downloads screen lists it: the file, its display
 * name, byte size, type label and MIME type.
 */
package com.mitetro.latest.version.ke;

import java.io.File;

public class DownloadItem {

    public final File file;
    public final String name;
    public final long sizeBytes;
    public final String typeLabel;
    public final String mimeType;

    public DownloadItem(File file, String name, long sizeBytes, String typeLabel, String mimeType) {
        this.file = file;
        this.name = name;
        this.sizeBytes = sizeBytes;
        this.typeLabel = typeLabel;
        this.mimeType = mimeType;
    }

}
