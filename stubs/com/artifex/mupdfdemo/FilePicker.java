// Stands in for MuPDF's file picker hook (com.artifex.mupdfdemo.FilePicker): only the interface an
// activity implements; nothing here ever asks it to pick a file.
package com.artifex.mupdfdemo;

public abstract class FilePicker {

    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);
    }
}
