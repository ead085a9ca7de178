package com.torvizo.wkcast.pushlocalresource.entity;

import java.io.File;

/** A local file found by a file-type scan, with the name of its type. */
public class LocalMediaFile {
    public final File file;
    public final String label;

    public LocalMediaFile(File file, String label) {
        this.file = file;
        this.label = label;
    }
}
