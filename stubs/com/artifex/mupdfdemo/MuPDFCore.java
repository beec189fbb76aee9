// Stands in for MuPDF's document core (com.artifex.mupdfdemo.MuPDFCore over libmupdf): opens a PDF
// with Apache PDFBox for its page count, its password check and the text of each page.
package com.artifex.mupdfdemo;

import android.content.Context;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;

public class MuPDFCore {

    private final File file;
    private final byte[] buffer;
    private PDDocument document;

    /** Throws when the file is not a readable PDF; a password-protected one is left to authenticatePassword. */
    public MuPDFCore(Context context, String filename) throws Exception {
        this(new File(filename), null);
    }

    /** magic is the MIME type of the data; only PDF is read. */
    public MuPDFCore(Context context, byte[] buffer, String magic) throws Exception {
        // The context is unused as well, and every buffer goes to PDFBox, whereas MuPDF's core
        // picks its document handler by magic and can open other formats too.
        this(null, buffer);
    }

    private MuPDFCore(File file, byte[] buffer) throws IOException {
        this.file = file;
        this.buffer = buffer;
        try {
            document = load("");
        } catch (InvalidPasswordException e) {
            document = null;
        }
    }

    private PDDocument load(String password) throws IOException {
        return file != null ? Loader.loadPDF(file, password) : Loader.loadPDF(buffer, password);
    }

    public boolean needsPassword() {
        return document == null;
    }

    public boolean authenticatePassword(String password) {
        try {
            document = load(password);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int countPages() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /** The text of a page (0-based), or "" when it cannot be read. */
    String pageText(int page) {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(page + 1);
            stripper.setEndPage(page + 1);
            return stripper.getText(document);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** Document scripts are not run here, so there are no alerts to wait for. */
    public void startAlerts() {
    }

    public void stopAlerts() {
    }

    public void onDestroy() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                // nothing left to release
            }
            document = null;
        }
    }
}
