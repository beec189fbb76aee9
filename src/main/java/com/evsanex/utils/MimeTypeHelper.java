/*
 * Maps a file extension, without the dot, to a MIME type string using a fixed table filled once at
 * class load. Lookup is case-insensitive ("EPUB" finds epub); an unknown extension returns null
 * and a null one throws NullPointerException.
 */
package com.evsanex.utils;

import java.util.HashMap;
import java.util.Map;

public class MimeTypeHelper {

    private static final Map<String, String> mimeTypes = new HashMap<String, String>();

    static {
        mimeTypes.put("txt", "application/text");
        mimeTypes.put("epub", "application/epub+zip");
        mimeTypes.put("fb2", "application/x-fictionbook");
        mimeTypes.put("mobi", "application/x-mobipocket-ebook");
        mimeTypes.put("rtf", "application/rtf");
        mimeTypes.put("mp3", "audio/mpeg3");

    }

    public static String getMimeType(String fileExt) {
        return mimeTypes.get(fileExt.toLowerCase());
    }
}
