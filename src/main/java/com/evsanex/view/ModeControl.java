/*
 * A two-option switch between a library screen and a kiosk screen, whose options are found by id
 * in the inflated layout. setMode records the current mode and highlights the matching option. A
 * click calls the Callback only for the option that is not the current mode, so tapping the
 * selected one does nothing. Nothing is called until both setCallback and setMode have been used,
 * because a null mode matches neither case.
 */
package com.evsanex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanex.R;

public class ModeControl extends LinearLayout implements View.OnClickListener {

    private TextView goToLibrary;
    private TextView goToKiosk;
    private Callback callback;
    /**
     * Null until setMode is called; while it is null, neither option responds to clicks.
     */
    private Mode mode;

    public ModeControl(Context context) {
        super(context);
    }

    public ModeControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModeControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        goToLibrary = (TextView) findViewById(R.id.goToLibrary);
        goToKiosk = (TextView) findViewById(R.id.goToKiosk);
        goToLibrary.setOnClickListener(this);
        goToKiosk.setOnClickListener(this);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        updateBackgrounds();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (callback == null) {
            return;
        }
        if (v == goToKiosk && mode == Mode.Library) {
            callback.goToKiosk();
        } else if (v == goToLibrary && mode == Mode.Kiosk) {
            callback.goToLibrary();
        }
    }

    private void updateBackgrounds() {
        // Any mode other than Kiosk, including null, highlights the library option.
        if (mode == Mode.Kiosk) {
            goToKiosk.setBackgroundResource(R.drawable.mode_control_select_background);
            goToKiosk.setTextColor(getResources().getColor(R.color.mode_control_selected_color));
            // Removes the background from the unselected option; setBackgroundDrawable is the
            // older name for setBackground.
            goToLibrary.setBackgroundDrawable(null);
            goToLibrary.setTextColor(getResources().getColor(R.color.hl_all_text_color));
        } else {
            goToLibrary.setBackgroundResource(R.drawable.mode_control_select_background);
            goToLibrary.setTextColor(getResources().getColor(R.color.mode_control_selected_color));
            goToKiosk.setBackgroundDrawable(null);
            goToKiosk.setTextColor(getResources().getColor(R.color.hl_all_text_color));
        }
    }

    public enum Mode {
        Library, Kiosk
    }

    public interface Callback {
        void goToKiosk();

        void goToLibrary();
    }
}
