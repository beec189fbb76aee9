/*
 * XStream model of the AudioBook root element. MetaInfo carries the name and author strings, and
 * Content carries the chapter list that getChapters exposes.
 */
package com.evsanex.audiobook.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * Root of an audiobook's Info.xml: the book's name and author, and its content.
 */
@XStreamAlias("AudioBook")
public class AudioBook {

    @XStreamAlias("MetaInfo") private MetaInfo metaInfo = new MetaInfo();

    @XStreamAlias("Content") private Content content = new Content();

    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

    /**
     * Chapters in play order; empty, not null, when Info.xml lists none.
     */
    public List<Chapter> getChapters() {
        // Delegates to Content, which returns the list it holds, so callers get that list object
        // itself.
        return content.getChapters();
    }

    public static class MetaInfo {

        @XStreamAlias("Name") private String name;
        @XStreamAlias("Author") private String author;

        public String getName() {
            return name;
        }

        public String getAuthor() {
            return author;
        }
    }
}
