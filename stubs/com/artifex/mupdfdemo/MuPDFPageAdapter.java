// Stands in for MuPDF's page adapter (com.artifex.mupdfdemo.MuPDFPageAdapter): one plain view per
// page, the page's text in black on white.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MuPDFPageAdapter extends BaseAdapter {

    private final Context context;
    private final MuPDFCore core;

    /**
     * filePickerSupport is dropped here; MuPDF's adapter passes it to each page view for form
     * fields that pick a file, which these text pages never have.
     */
    public MuPDFPageAdapter(Context context, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageView pageView = convertView instanceof PageView ? (PageView) convertView : new PageView(context);
        pageView.setText(core.pageText(position));
        return pageView;
    }

    static class PageView extends TextView implements MuPDFView {

        PageView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            setTextColor(Color.BLACK);
            int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
        }

        /** The text is all a page holds; there are no bitmaps to release. */
        @Override
        public void releaseBitmaps() {
        }
    }
}
