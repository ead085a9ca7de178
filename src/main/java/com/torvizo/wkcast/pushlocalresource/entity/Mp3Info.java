/*
 * A plain mutable holder: every field is public and starts unset, strings as null and numbers as
 * zero.
 */
package com.torvizo.wkcast.pushlocalresource.entity;

/** A local song as MusicLibrary reads it. */
public class Mp3Info {
    public long id;
    public String title;
    public String artist;
    public String album;
    public long albumId;
    public long duration;
    public long size;
    public String path;
    public String albumArtUri;
    public String sortLetter;
    public String uniqueKey;
}
