/*
 * Describes one downloadable module: its URL, the local file named from that URL, and whether it
 * counts as downloaded. The constructor derives the file, archive and unpack folder paths, then
 * validate sets downloaded only when ModulesPreferences records the id as downloaded and the
 * expected file or folder exists. setDownloaded updates both the field and that stored flag.
 */
package com.evsanex.download;

import android.text.TextUtils;

import java.io.File;

public class DownloadModule {

    private final String id;

    private final long totalSize;
    private boolean downloaded;
    private long downloadedSize;

    private final boolean zipAvailable;
    private final boolean unpack;

    private final String url;
    private final File file;
    private final File unpackFolder;
    private final File zipFile;
    private final String fileExtension;

    // region Constructors

    DownloadModule(String id, String url, File destination) {
        this(id, url, destination, null);
    }

    DownloadModule(String id, String url, File destination, String fileExtension) {
        this(id, url, destination, fileExtension, -1);
    }

    DownloadModule(String id, String url, File destination, String fileExtension, long totalSize) {
        this(id, url, destination, fileExtension, totalSize, false, false);
    }

    /**
     * destination is a folder; the file inside it is named by getFilenameForKey.
     */
    DownloadModule(String id, String url, File destination, String fileExtension, long totalSize, boolean zipAvailable, boolean unpack) {
        this.id = id;
        this.url = url;
        this.fileExtension = fileExtension;
        this.totalSize = totalSize;
        this.zipAvailable = zipAvailable;
        file = new File(destination, getFilenameForKey(url, fileExtension));
        zipFile = new File(file.getAbsolutePath() + ".zip");
        this.unpack = unpack;
        // The unpack folder is the file path without its extension, or the whole path when the
        // file name has no dot; a dot in a parent folder name does not count.
        int pos = file.getPath().lastIndexOf('.');
        // For /a.b/123 the last dot comes before the last separator, so the whole path is kept;
        // /a/123.zip gives /a/123.
        pos = (pos <= file.getPath().lastIndexOf(File.separatorChar)) ? file.getPath().length() : pos;
        unpackFolder = new File(file.getPath().substring(0, pos));
        validate();
    }
    // endregion

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
        ModulesPreferences.get().putBoolean(id, downloaded);
    }

    public boolean isZipAvailable() {
        return zipAvailable;
    }

    public boolean isUnpack() {
        return unpack;
    }

    public String getId() {
        return id;
    }

    public File getFile() {
        return file;
    }

    public File getUnpackFolder() {
        return unpackFolder;
    }

    /**
     * Prefers the archive when zip is allowed and it exists on disk; otherwise returns the plain
     * file, which may not exist.
     */
    public File getFileForOpen() {
        if (zipAvailable && zipFile.exists()) {
            return zipFile;
        }
        return file;
    }

    public String getUrl() {
        return url;
    }

    /**
     * For unpacked modules only the folder counts; otherwise either the archive or the plain file
     * does.
     */
    private void validate() {
        final boolean fileExist = zipFile.exists() || file.exists();
        final boolean exist = (unpack) ? unpackFolder.exists() : fileExist;
        downloaded = ModulesPreferences.get().getBoolean(id) && exist;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    /**
     * Splits the URL, after MigrationHack.processUrl, into two halves and joins the decimal
     * String.hashCode of each; an odd length puts the extra character in the second half. A hash
     * may be negative, so the name can contain minus signs. The suffix is added only when it is
     * not empty.
     */
    private static String getFilenameForKey(String url, String suffix) {
        final String strippedKey = MigrationHack.processUrl(url);
        final int half = strippedKey.length() / 2;
        final String before = strippedKey.substring(0, half);
        final String after = strippedKey.substring(half);
        final String fileName = String.valueOf(before.hashCode()) + String.valueOf(after.hashCode());
        return (!TextUtils.isEmpty(suffix)) ? (fileName + "." + suffix) : fileName;
    }
}
