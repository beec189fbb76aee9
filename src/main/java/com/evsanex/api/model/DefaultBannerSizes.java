/*
 * Lists three banner types, each tied to its widths in ascending order; for example, medium gives
 * 768, 1024 and 1536.
 */
package com.evsanex.api.model;

import java.util.Arrays;
import java.util.List;

/**
 * Banner image types; the lower-case name is the URL segment and the sizes are the image widths in
 * pixels the server renders for that type.
 */
public enum DefaultBannerSizes {
    wide(1024, 1280, 1600, 2048), medium(768, 1024, 1536), narrow(320, 480, 720, 1080);

    private final List<Integer> sizes;

    DefaultBannerSizes(Integer... sizes) {
        // A fixed-size list view of the array, so calling add or remove on it throws.
        this.sizes = Arrays.asList(sizes);
    }

    public List<Integer> getSizes() {
        return sizes;
    }
}
