/*
 * Opens LibraryActivity under Robolectric through Host and prints the texts its fragments
 * container shows, then those of the PrivacyPolicyFragment dialog if one was added.
 */
package com.evsanex;

import android.content.Intent;
import android.view.View;

import com.evsanex.activities.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user does (see README): the replacement server, then LibraryActivity on the
 * home library; prints what the screen shows once its first lists have loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Host host = new Host();
        LibraryActivity activity = host.launch(LibraryActivity.class, new Intent());
        View screen = activity.findViewById(R.id.fragmentsContainer);
        // More than five texts is taken as the first lists having loaded; the extra run after that
        // lets later work finish before printing.
        host.waitFor(() -> Host.texts(screen).size() > 5);
        host.run(2000);
        System.out.println("Screen: " + Host.texts(screen));
        // The dialog draws in its own window, so its texts are read from that window's decor view
        // and never appear among the container's.
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyFragment") == null ? null
                : ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag("PrivacyPolicyFragment")).getDialog().getWindow().getDecorView();
        if (dialog != null) {
            System.out.println("Dialog: " + Host.texts(dialog));
        }
    }
}
