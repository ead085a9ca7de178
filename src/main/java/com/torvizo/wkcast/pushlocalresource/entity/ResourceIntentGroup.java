package com.torvizo.wkcast.pushlocalresource.entity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A folder (MediaStore bucket) of local images and its files, newest first. */
public class ResourceIntentGroup {
    public String name;
    public List<TimedFileEntry> items = new ArrayList<TimedFileEntry>();

    public ResourceIntentGroup(String name) {
        this.name = name;
    }

    /** One local file: its name, path, MIME type, bucket, the time it was added and the picture that stands for it. */
    public static class TimedFileEntry {
        public String name;
        public File file;
        public String path;
        public int dateAdded;
        public String mimeType;
        public String bucketName;
        public String thumbnailPath;
    }
}
