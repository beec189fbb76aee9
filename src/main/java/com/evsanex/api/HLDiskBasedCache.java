package com.evsanex.api;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.evsanex.HLApplication;
import com.evsanex.download.MigrationHack;
import com.evsanex.utils.AndroidUtils;

import java.io.File;

/**
 * A Volley disk cache capped at 5 MB (5,242,880 bytes) that reads key suffixes to decide when to
 * bypass stored data. Every key passes through MigrationHack.processUrl before it reaches the base
 * class.
 */
class HLDiskBasedCache extends DiskBasedCache {

    /**
     * Constructs an instance of the DiskBasedCache at the specified directory.
     *
     * @param rootDirectory The root directory of the cache.
     */
    public HLDiskBasedCache(File rootDirectory) {
        super(rootDirectory, (5 * 1024 * 1024));
    }

    @Override
    public synchronized void put(final String key, final Cache.Entry entry) {
        final String processedKey = MigrationHack.processUrl(key);
        // A "_force_inet" key is stored without that suffix. replace removes every occurrence of
        // it, not just the one at the end.
        if (processedKey.endsWith("_force_inet")) {
            final String newKey = processedKey.replace("_force_inet", "");
            super.put(newKey, entry);
        } else {
            super.put(processedKey, entry);
        }
    }


    @Override
    public synchronized Entry get(String key) {
        final boolean hasConnection = AndroidUtils.hasConnection(HLApplication.get());
        // While the device is online, "_only_for_offline" and "_force_inet" lookups return null,
        // so Volley fetches from the network. Offline, they read the stored entry.
        if (key != null && key.endsWith("_only_for_offline") && hasConnection) {
            return null;
        }
        if (key != null && key.endsWith("_force_inet") && hasConnection) {
            return null;
        }
        return super.get(MigrationHack.processUrl(key));

    }

    @Override
    public File getFileForKey(String key) {
        return super.getFileForKey(MigrationHack.processUrl(key));
    }
}
