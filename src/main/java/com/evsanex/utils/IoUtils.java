/*
 * Static helpers for reading text from plain files and single-entry zip archives, wrapping one
 * file into a zip, writing text, reading Android content URIs and deleting directory trees. Text
 * reads go through downloadContent. It pumps an InputStream in 1024-byte chunks into a
 * ContentReceiver, reports progress and the outcome to an optional DownloadListener, and closes
 * the stream it was given. repackFile and readTextFromZip share a naming rule: the archive path is
 * the original path plus ".zip", and the archive holds one entry under the original file name.
 * Most failures are printed and turned into null, false or an error string, but
 * readText(InputStream) and addToZipFile throw IOException.
 */
package com.evsanex.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class IoUtils {

    public static final String LOG_TAG = IoUtils.class.getSimpleName();
    /**
     * Chunk size used by downloadContent and readFromContentProvider.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Reads the whole stream as UTF-8, joins lines with a single '\n' whatever the original line
     * endings were, and drops the final separator; e.g. "a\r\nb\n" becomes "a\nb". The stream is
     * not closed here.
     */
    public static String readText(final InputStream inputStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = in.readLine()) != null) {
            // Each byte-order mark U+FEFF is replaced by a space, so a leading BOM becomes a
            // leading space rather than disappearing.
            sb.append(line.replaceAll("\n","").replaceAll("\r","").replace('\uFEFF',' '));
            sb.append('\n');
        }

        // Removes the '\n' appended after the last line; an empty stream yields an empty string.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Returns null for a missing file; otherwise returns the UTF-8 content through
     * downloadContent, which also notifies the listener. If opening fails, the null stream makes
     * downloadContent return null without calling the listener.
     */
    public static String readText(final File file, final DownloadListener listener) {
        if (file == null || !file.exists()) {
            return null;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return downloadContent(inputStream, new TextContentReceiver(), listener);
    }

    /**
     * Expects the archive name to be the entry name plus a four-character suffix, as repackFile
     * produces: "notes.txt.zip" is looked up as entry "notes.txt". Returns null if the file is
     * missing or cannot be opened as a zip.
     */
    public static String readTextFromZip(final File file, final DownloadListener listener) {
        if (file == null || !file.exists()) {
            return null;
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        String zipFileName = file.getName();
        zipFileName = zipFileName.substring(0, zipFileName.length() - 4);

        ZipEntry entry = zipFile.getEntry(zipFileName);
        InputStream inputStream = null;
        try {
            // If the entry is absent or cannot be opened, inputStream stays null and
            // downloadContent returns null without notifying the listener.
            inputStream = zipFile.getInputStream(entry);
        } catch (Exception e){
            e.printStackTrace();
        }
        String text = downloadContent(inputStream, new TextContentReceiver(), listener);

        // The zip is closed only after downloadContent has read and closed the entry stream.
        try {
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Calls init() on the receiver, passes each chunk to receiveContentPortion while keeping a
     * running byte count, then lets finishReceiving build the result. The listener gets onProgress
     * after every chunk and one onResult at the end: true on success, or false with the exception
     * message on IOException. A null stream returns null with no callbacks.
     */
    private static <Result> Result downloadContent(InputStream inputStream, ContentReceiver<Result> contentReceiver, final DownloadListener listener) {
        Result result = null;
        try {
            if(inputStream == null) {
                return null;
            }

            String charset = "UTF-8";
            // The total passed to onProgress is taken once from available() before reading, so it
            // is only what the stream reports up front and can differ from the final downloaded
            // count.
            int length = inputStream.available();
            int downloaded = 0;
            int readCount = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            contentReceiver.init();
            while((readCount = inputStream.read(buffer)) > 0) {
                contentReceiver.receiveContentPortion(buffer, readCount);
                downloaded += readCount;
                if(listener != null) {
                    listener.onProgress(downloaded, length);
                }
            }

            result = contentReceiver.finishReceiving(charset);
            if(listener != null) {
                listener.onResult(true, null);
            }
        } catch(IOException e) {
            e.printStackTrace();
            if(listener != null) {
                listener.onResult(false, e.getMessage());
            }
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "Error on closing input stream.");
                }
            }
        }

        return result;
    }

    /**
     * Callback for downloadContent: copied is the running byte count, total is the available()
     * figure, and errorMessage is null on success.
     */
    public interface DownloadListener {
        void onProgress(int copied, int total);
        void onResult(boolean result, String errorMessage);
    }

    /**
     * Accumulates the chunks for downloadContent; calls arrive in the order init,
     * receiveContentPortion any number of times, then finishReceiving once.
     */
    private interface ContentReceiver<Result> {
        void init() throws IOException;
        public void receiveContentPortion(byte[] data, int length) throws IOException;
        Result finishReceiving(String charset) throws IOException;
    }

    /**
     * Buffers all bytes in memory and decodes them only at the end, so a multi-byte character
     * split across two 1024-byte chunks still decodes correctly.
     */
    private static class TextContentReceiver implements ContentReceiver<String> {

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        @Override
        public String finishReceiving(String charset) throws IOException {
            return new String(byteArrayOutputStream.toByteArray(), charset);
        }

        @Override
        public void init() throws IOException {

        }

        @Override
        public void receiveContentPortion(byte[] data, int length) {
            byteArrayOutputStream.write(data, 0, length);
        }

    }


    /**
     * Writes file into a new archive at the same path plus ".zip", creating parent directories if
     * needed and overwriting any existing archive, then deletes the original. Returns true once
     * the archive is written without an IOException, whether or not the delete succeeds.
     */
    public static boolean repackFile(File file) {
        FileOutputStream fos = null;
        ZipOutputStream zipOut = null;

        String zippedFilePath = file.getAbsolutePath() + ".zip";
        File zippedFile = new File(zippedFilePath);

        if(!zippedFile.getParentFile().exists()) {
            zippedFile.getParentFile().mkdirs();
        }

        boolean result = false;

        try {
            fos = new FileOutputStream(zippedFile);
            zipOut = new ZipOutputStream(fos);
            addToZipFile(file, zipOut);
            // The zip stream is closed before the original is deleted, so the archive is complete
            // on disk first.
            zipOut.close();
            fos.close();
            file.delete();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Appends one entry named after the file, without its directory part, and copies its bytes in
     * 8 KB chunks; the caller owns zos and must close it.
     */
    public static void addToZipFile(File fileToZip, ZipOutputStream zos) throws IOException {

        FileInputStream fis = new FileInputStream(fileToZip);
        ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
        zos.putNextEntry(zipEntry);

        byte[] bytes = new byte[8192];
        int length;
        while ((length = fis.read(bytes)) >= 0) {
            zos.write(bytes, 0, length);
        }

        zos.closeEntry();
        fis.close();
    }

    /**
     * Overwrites the file with content using FileWriter's default platform charset; errors are
     * only printed.
     */
    public static void writeToFile(final File file, final String content) {
        try {
            FileWriter writer = new FileWriter(file);
            writer.write(content);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static FileReadResult readFromContentProvider(final Context context, final Uri data) {
        String errorMessage = null;
        byte[] bytes = null;
        Uri uri = null;
        if (data.toString().startsWith("content://")) {
            try {
                InputStream attachment = context.getContentResolver()
                    .openInputStream(data);
                // Read to the end of the stream: available() may not report the full size, and a
                // single read may fill only part of a buffer.
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                for (int count; (count = attachment.read(buffer)) != -1; ) {
                    content.write(buffer, 0, count);
                }
                bytes = content.toByteArray();
                attachment.close();

            } catch (OutOfMemoryError e) {
                System.out
                    .println("Out of memory during buffer reading");
                errorMessage = e.toString();
            } catch (Exception e) {
                System.out.println("Exception reading from stream: " + e);

                // If we fail to open the content as a stream, try
                // another means.

                try {
                    Cursor cursor = context.getContentResolver().query(
                        data,
                        new String[]{MediaStore.Images.ImageColumns.DATA},
                        null, null, null);

                    // An empty cursor leaves both uri and errorMessage null.
                    if (cursor.moveToFirst()) {
                        String filePath = cursor.getString(0);
                        if (filePath != null) {
                            uri = Uri.parse(filePath);
                        } else {
                            errorMessage = "Couldn't parse data in intent";
                        }
                    }
                } catch (Exception e2) {
                    System.out
                        .println("Exception in Transformer Prime file manager code: "
                            + e2);
                    errorMessage = e2.toString();
                }
            }

        }
        return new FileReadResult(bytes, errorMessage, uri);
    }

    /**
     * Writes chunks straight to destinationFile instead of memory. init must run first because it
     * opens the stream, and finishReceiving ignores the charset and returns the file.
     */
    private static class FileContentReceiver implements ContentReceiver<File> {

        private final File destinationFile;
        private FileOutputStream fos;

        public FileContentReceiver(final File destinationFile) {
            this.destinationFile = destinationFile;
        }

        @Override
        public void init() throws IOException {
            fos = new FileOutputStream(destinationFile);
        }

        @Override
        public void receiveContentPortion(byte[] data, int length) throws IOException {
            fos.write(data, 0, length);
        }

        @Override
        public File finishReceiving(String charset) throws IOException {
            fos.close();
            return destinationFile;
        }
    }

    /**
     * Deletes depth-first, removing children before their parent because File.delete only removes
     * an empty directory. A null or missing path is ignored, and failed deletes are not reported.
     */
    public static void removeDirectory(final File directory) {
        if(directory == null || !directory.exists()) {
            return;
        }
        if(directory.isDirectory()) {
            for(File child: directory.listFiles()) {
                removeDirectory(child);
            }
        }

        directory.delete();
    }

    /**
     * Holds what readFromContentProvider found: the bytes read, a path from the MediaStore
     * fallback, and an error message, any of which may be null.
     */
    public static class FileReadResult {

        private final byte[] content;
        private final String error;
        private Uri externalFileUri;

        private FileReadResult(byte[] content, String error, Uri externalFileUri) {
            this.content = content;
            this.error = error;
            this.externalFileUri = externalFileUri;
        }

        public byte[] getContent() {
            return content;
        }

        public String getError() {
            return error;
        }

        public Uri getExternalFileUri() {
            return externalFileUri;
        }
    }
}
