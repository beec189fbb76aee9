/*
 * Rewrites a url containing the new server address, read from a string resource, to use the old
 * one. Null and other urls pass through unchanged.
 */
package com.evsanex.download;

import com.evsanex.HLApplication;
import com.evsanex.R;

public class MigrationHack {

    private static final String oldUrl = HLApplication.get().getString(R.string.old_server_url);
    private static final String newUrl = HLApplication.get().getString(R.string.new_server_url);

    public static String processUrl(String url) {
        if (url != null && url.contains(newUrl)) {
            // Lowercases the whole url before the replacement.
            return url.toLowerCase().replace(newUrl, oldUrl);
        }
        return url;
    }
}
