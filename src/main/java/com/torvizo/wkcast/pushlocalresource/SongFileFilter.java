/*
 * Collects media files under directories as a side effect of listFiles. accept recurses into
 * subdirectories with itself and appends each matching file to matchedFiles, which getMatchedFiles
 * returns once the scan is done.
 */
package com.torvizo.wkcast.pushlocalresource;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class SongFileFilter implements FileFilter {

    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;

    private List<String> extensions = new ArrayList<String>();
    private List<File> matchedFiles = new ArrayList<File>();

    /**
     * The chosen list is the shared MediaExtensions list itself; an unknown type keeps the empty
     * list, so nothing matches.
     */
    public SongFileFilter(int type) {
        switch (type) {
            case TYPE_VIDEO:
                extensions = MediaExtensions.videoExtensions;
                break;
            case TYPE_AUDIO:
                extensions = MediaExtensions.audioExtensions;
                break;
            default:break;
        }
    }

    @Override
    public boolean accept(File pathname) {
        if (pathname.exists() == false) {
            return false;
        }

        // Only readable and writable entries are considered; a directory counts as accepted when
        // any descendant matched.
        if ((pathname.isDirectory() == true) && pathname.canRead() && pathname.canWrite()) {
            File[] files = pathname.listFiles(this);
            return ((files != null) && (files.length > 0));
        }
        if ((pathname.isFile() == true) && pathname.canRead() && pathname.canWrite()
                && (this.extensions != null)) {
            // The name is lower-cased before matching, so "SONG.MP3" matches ".mp3".
            String name = pathname.getName().toLowerCase();
            for (String extension : this.extensions) {
                if (name.endsWith(extension)) {
                    matchedFiles.add(pathname);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public List<File> getMatchedFiles() {
        return matchedFiles;
    }
}
