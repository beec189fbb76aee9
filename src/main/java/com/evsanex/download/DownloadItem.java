/*
 * Downloads one URL into a file, written plain or as a single entry of a zip archive beside it,
 * one buffer per call. startDownload opens the connection, takes the size from the response if
 * none was given, deletes earlier output and opens the output stream; the caller then calls
 * downloadPart repeatedly until isDownloaded or isFailed, then close. Errors never propagate from
 * these calls: they set failed and keep the exception. Retries are only counted here; the caller
 * drives them through hasRetries and onRetry, which resets the state so startDownload can run
 * again.
 */
package com.evsanex.download;

import com.evsanex.utils.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class DownloadItem {

    /**
     * Used at construction and restored by resetRetry.
     */
    private static final int DEFAULT_RETRIES_COUNT = 5;
    private final String id;

    private final URL url;
    private final File destination;
    /**
     * The destination path with ".zip" appended; used only when zip support is on.
     */
    private final File zippedFile;

    private HttpURLConnection urlConnection;

    private long totalSize;
    private long downloadedSize;

    private OutputStream outputStream;
    private InputStream inputStream;
    private int retries = DEFAULT_RETRIES_COUNT;

    private boolean started;
    private boolean downloaded;
    private boolean failed;
    private Exception exception;
    private FileOutputStream zipFileOutputStream;
    private ZipEntry zipEntry;
    private ZipOutputStream zipOutputStream;
    private boolean zipSupport;
    private boolean unpackZip;

    public DownloadItem(String id, URL url, File destination) {
        this(id, url, destination, -1);
    }

    public DownloadItem(String id, URL url, File destination, long totalSize) {
        this.id = id;
        this.url = url;
        this.destination = destination;
        this.totalSize = totalSize;
        this.zippedFile = new File(destination.getAbsolutePath() + ".zip");
    }

    public void setRetries(int retries) {
        // Clamped to at least 1, so hasRetries stays true after any set; 0 or -3 become 1.
        this.retries = (retries < 1) ? 1 : retries;
    }

    public boolean hasRetries() {
        return this.retries > 0;
    }

    public void onRetry() {
        // Uses one retry and clears started, failed and the byte count; downloaded and the stored
        // exception are left as they were.
        retries--;
        started = false;
        failed = false;
        downloadedSize = 0;
    }

    public void resetRetry() {
        retries = DEFAULT_RETRIES_COUNT;
    }

    public void setZipSupport(boolean zipSupport) {
        this.zipSupport = zipSupport;
    }

    public void setUnpackZip(boolean unpackZip) {
        this.unpackZip = unpackZip;
    }

    /**
     * setZipSupport must be called before this, since clean and createOutputStream read it;
     * downloadPart must follow it.
     */
    public void startDownload() {

        try {

            started = true;

            urlConnection = (HttpURLConnection) url.openConnection();
            // Ten second read timeout; a stalled read then throws inside downloadPart and fails
            // the item.
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");

            urlConnection.setDoOutput(false);
            // Asks the server to close the connection after this response.
            urlConnection.setRequestProperty("connection", "close");
            urlConnection.connect();

            inputStream = urlConnection.getInputStream();

            // -1 means no size was given; getContentLength also returns -1 when the server sends
            // no length.
            if (totalSize == -1) {
                totalSize = urlConnection.getContentLength();
            }

            // Old output is deleted only after the connection is open, so a failed connect leaves
            // the earlier file in place.
            clean();

            outputStream = createOutputStream();

        } catch (IOException e) {
            failed(e);
        }
    }

    public String getId() {
        return id;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void downloadPart(byte[] buffer) {

        // Once finished or failed, further calls do nothing.
        if (downloaded || failed) return;

        try {

            int bufferLength;

            // Reads at most one buffer; read returns -1 at end of stream, and a read of 0 bytes is
            // also treated as the end here.
            bufferLength = inputStream.read(buffer);

            if (bufferLength > 0) {

                outputStream.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
            } else {

                // If attempt was downloading zip archive then unpack it
                if (unpackZip) {
                    finishDownload();
                    // The folder takes the file name up to its last dot, so book.epub unpacks into
                    // a sibling folder named book. A name with no dot makes substring throw, which
                    // is caught below and fails the item.
                    String folderName = destination.getName().substring(0, destination.getName().lastIndexOf("."));
                    ZipUtils.unpackZip(destination, new File(destination.getAbsoluteFile().getParentFile(), folderName));
                    // The downloaded file is removed after unpacking, leaving only the folder.
                    destination.delete();
                } else {
                    finishDownload();
                }
            }

        } catch (Exception e) {
            failed(e);
        }
    }

    /**
     * Closes the input and one output, printing errors instead of throwing; with zip support only
     * the underlying file stream is closed.
     */
    public void close() {

        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The zip stream's file is closed here, or else the plain output stream.
        if (zipSupport) {

            if (zipFileOutputStream != null) {
                try {
                    zipFileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void reconnect() {
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isFailed() {
        return failed;
    }

    public Exception getException() {
        return exception;
    }

    private void failed(Exception e) {
        failed = true;
        exception = e;
    }

    /**
     * Zeroing retries makes hasRetries false so the caller stops retrying, and the
     * CancellationException tells a cancel apart from other failures.
     */
    public void cancel() {
        failed = true;
        retries = 0;
        exception = new CancellationException("User canceled.");
    }

    @Override
    public boolean equals(Object obj) {

        // Equality and hashCode use only the id, so two items with the same id match in sets and
        // maps.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DownloadItem that = (DownloadItem) obj;
        return ((id != null) ? id.equals(that.id) : (that.id == null));
    }

    @Override
    public int hashCode() {
        return (id != null) ? id.hashCode() : 0;
    }

    private OutputStream createOutputStream() throws IOException {

        if (zipSupport) {

            // The entry is named after the destination file, while the bytes go to zippedFile.
            zipEntry = new ZipEntry(destination.getName());

            zipFileOutputStream = new FileOutputStream(zippedFile);
            zipOutputStream = new ZipOutputStream(zipFileOutputStream);
            zipOutputStream.putNextEntry(zipEntry);

            return zipOutputStream;
        } else {

            return new BufferedOutputStream(new FileOutputStream(destination));
        }
    }

    protected void finishDownload() throws IOException {

        if (zipSupport) {

            // The entry is closed before the stream so its data is complete; closing the zip
            // stream also closes the file stream beneath it.
            zipOutputStream.closeEntry();
            zipOutputStream.close();
            zipFileOutputStream.close();
        } else {

            // Closed in the plain file case, which also flushes it.
            outputStream.close();
        }
        downloaded = true;
    }

    /**
     * Removes any earlier output for this destination; the archive is removed only when zip
     * support is on.
     */
    protected void clean() {

        if (destination.exists()) {
            destination.delete();
        }

        if (zipSupport) {
            if (zippedFile.exists()) zippedFile.delete();
        }
    }

    public class Builder {
    }
}
