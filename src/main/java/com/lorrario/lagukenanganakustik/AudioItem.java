package com.lorrario.lagukenanganakustik;

/**
 * One track of a playlist. Its type says how it is played: a file, a stream, or a link to a
 * playlist whose first entry is played.
 */
public class AudioItem {

    /**
     * Any other type, null included, is played and read as a file.
     */
    public static final String TYPE_STREAM = "stream";
    public static final String TYPE_PLAYLIST = "playlist";

    /**
     * For a playlist link, the URL to fetch; otherwise the URI handed to AudioService.
     */
    public final String fileName;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String fileName, String title, String description, String type) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
