/*
 * A row item for one book format that switches between a label button and a spinning progress icon
 * with a percentage while a download runs. onFinishInflate looks up the three child views, so the
 * setters that touch them need an instance inflated from the layout, as newInstance provides.
 * setDownloading toggles visibility and the rotation, and setProgress turns downloading on before
 * writing the percentage. The DownloadModule is only stored here and handed back by its getter.
 */
package com.evsanex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.download.DownloadModule;

public class BookFormatView extends LinearLayout {

    private TextView formatTextView;
    private ImageView progressView;
    private TextView moduleProgress;
    /**
     * When true, the progress icon and percentage are shown in place of the label.
     */
    private boolean downloading;
    private DownloadModule downloadModule;
    private String formatLabel;
    /**
     * Last percentage set; reset to 0 when a new module is assigned.
     */
    private int progress;

    public BookFormatView(Context context) {
        this(context, null);
    }

    public BookFormatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookFormatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        formatTextView = (TextView) findViewById(R.id.formatLabel);
        progressView = (ImageView) findViewById(R.id.progressImage);
        moduleProgress = (TextView) findViewById(R.id.moduleProgress);
        checkUi();
    }

    public static BookFormatView newInstance(Context context, ViewGroup parent) {
        // Passing false means the parent is used only for layout parameters and the caller adds
        // the view itself; the layout's root must be a BookFormatView or the cast fails.
        return (BookFormatView) LayoutInflater.from(context).inflate(R.layout.format_item, parent, false);
    }

    public DownloadModule getDownloadModule() {
        return downloadModule;
    }

    public void setDownloadModule(DownloadModule downloadModule) {
        // Resets the stored percentage without redrawing it; the text refreshes on the next
        // checkUi or setProgress.
        progress = 0;
        this.downloadModule = downloadModule;
    }

    public final void setDownloading(boolean downloading) {
        // The early return keeps a running rotation from restarting, since setProgress calls this
        // on every update.
        if (this.downloading == downloading) {
            return;
        }
        this.downloading = downloading;
        checkUi();
        if (downloading) {
            progressView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
        } else {
            progressView.clearAnimation();
        }
    }

    public void setButtonDrawable(int id) {
        formatTextView.setBackgroundResource(id);
    }


    private void checkUi() {
        formatTextView.setVisibility(downloading ? INVISIBLE : VISIBLE);
        progressView.setVisibility(downloading ? VISIBLE : INVISIBLE);
        moduleProgress.setVisibility(downloading ? VISIBLE : GONE);
        // Two-digit zero-padded percent; for example, 5 shows as 05%.
        moduleProgress.setText(String.format("%02d%%", progress));
    }

    public void setProgress(int progress) {
        // Any progress update shows the downloading state first.
        setDownloading(true);
        this.progress = progress;
        moduleProgress.setText(String.format("%02d%%", progress));
    }

    public void setFormatLabel(String label) {
        formatLabel = label;
        formatTextView.setText(label);
    }

    public void setTextColor(int color) {
        // Takes a color resource id, not a color value.
        formatTextView.setTextColor(getResources().getColor(color));
    }
}
