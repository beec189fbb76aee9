/*
 * Extracts a zip archive into a directory, either synchronously through unpackZip or through an
 * RxJava Observable. The Observable runs the extraction on the io scheduler and delivers the
 * outcome on the Android main thread. It emits the archive file itself, not the destination, and
 * then completes, or it signals a ZipException when unpackZip returns false.
 */
package com.evsanex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class ZipUtils {

    /**
     * Extraction starts when a subscriber subscribes, and each subscription unpacks again. If the
     * subscriber has unsubscribed by the end, the files are still written but nothing is emitted.
     */
    public static Observable<File> unpackZipObservable(final File zipFile, final File destDir) {
        return Observable.unsafeCreate(new Observable.OnSubscribe<File>() {
            @Override
            public void call(final Subscriber<? super File> subscriber) {
                boolean success = unpackZip(zipFile, destDir);

                if (!subscriber.isUnsubscribed()) {
                    if (success) {
                        subscriber.onNext(zipFile);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new ZipException("Can't unzip file " + zipFile.getAbsolutePath()));
                    }
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Extracts every entry under destDir and returns false on any IOException. Files written
     * before the failure are left in place; the open streams are closed either way.
     */
    public static boolean unpackZip(File zipFile,File destDir) {
        byte[] buffer = new byte[1024];
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        try {

            //create output directory is not exists
            if (!destDir.exists()) {
                // mkdir creates only the last directory level, so the parent of destDir must
                // already exist.
                destDir.mkdir();
            }

            //get the zip file content
            zis =
                    new ZipInputStream(new FileInputStream(zipFile));
            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();
            // The canonical form resolves ".", ".." and symbolic links, so the prefix check below
            // compares actual locations.
            String destPath = destDir.getCanonicalPath();

            while (ze != null) {

                String entryName = ze.getName();
                File newFile = new File(destDir, entryName);
                String canonicalPath = newFile.getCanonicalPath();

                // entries must stay inside the destination directory
                if (!canonicalPath.equals(destPath) && !canonicalPath.startsWith(destPath + File.separator)) {
                    throw new IOException(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalPath));
                }

                if (ze.isDirectory()) {
                    newFile.mkdirs();

                } else {
                    // Parent directories are created here as well, because an archive need not
                    // list a directory entry before the files inside it.
                    newFile.getParentFile().mkdirs();
                    fos = new FileOutputStream(newFile);

                    int len;
                    // Reading a ZipInputStream stops at the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    fos.close();
                }

                ze = zis.getNextEntry();
            }


        /*
         * now exit gracefully
         */
            zis.closeEntry();
            zis.close();

            return true;

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
                if (zis != null) zis.close();
            } catch (IOException ignored) {
            }
        }

        return false;
    }
}
