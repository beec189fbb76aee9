/*
 * Holds the children of the Content element. Chapter elements go straight into the chapter list
 * without a wrapping element, and other aliased children go into resources.
 */
package com.evsanex.audiobook.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The Content element of Info.xml: Chapter children, and Image children that the parser maps to
 * Resource by an alias.
 */
public class Content {

    /**
     * itemFieldName ties this implicit list to Chapter elements, so each Chapter child is appended
     * in document order.
     */
    @XStreamImplicit(itemFieldName = "Chapter")
    private List<Chapter> chapters = new ArrayList<Chapter>();

    /**
     * Collected by type: any child whose name is aliased to Resource lands here.
     */
    @XStreamImplicit
    private List<Resource> resources = new ArrayList<Resource>();

    public List<Chapter> getChapters() {
        return chapters;
    }

    /**
     * A file of the book folder other than a chapter's audio, such as an image.
     */
    public static class Resource {

        /**
         * Filled from the File child of the element; this class offers no getter for it.
         */
        @XStreamAlias("File") private String file;
    }
}
