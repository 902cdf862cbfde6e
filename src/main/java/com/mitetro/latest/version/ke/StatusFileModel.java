package com.mitetro.latest.version.ke;

import android.net.Uri;

/**
 * One status file found in the .Statuses folder. lastModified is 0 when unknown.
 */
public class StatusFileModel {

    private final Uri uri;
    private final String name;
    private final boolean isVideo;
    private final long lastModified;

    public StatusFileModel(Uri uri, String name, boolean isVideo, long lastModified) {
        this.uri = uri;
        this.name = name;
        this.isVideo = isVideo;
        this.lastModified = lastModified;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public long getLastModified() {
        return lastModified;
    }
}
