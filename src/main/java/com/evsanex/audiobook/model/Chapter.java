/*
 * XStream model of one Chapter element with its ID, Name and File children; its identity is the id
 * alone.
 */
package com.evsanex.audiobook.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One chapter of an audiobook: a unique id, the title shown in the list and its audio file, relative
 * to the book folder.
 */
@XStreamAlias("Chapter")
public class Chapter {

    @XStreamAlias("ID") private String id;
    @XStreamAlias("Name") private String name;
    @XStreamAlias("File") private String file;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFile() {
        return file;
    }

    /**
     * Equal by id, so a chapter from a later parse of the same Info.xml matches the one the player
     * holds.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Chapter)) return false;
        Chapter other = (Chapter) o;
        // Names and files are ignored: two chapters with id "3" and different names are equal, and
        // two chapters without an id are equal too.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        // Hashes the id only, which keeps it consistent with equals; a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
