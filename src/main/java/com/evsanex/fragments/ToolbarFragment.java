/*
 * Fragment base that puts an optional back or menu button into a toolbar found in its layout and
 * routes presses to the host activity. Builder writes the chosen mode into the arguments, onCreate
 * reads it back, and onViewCreated wires the button once the view exists. The host must implement
 * ToolbarActivityInterface or attaching fails. Subclasses set the title through setTitle after the
 * view is created.
 */
package com.evsanex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evsanex.R;
import com.evsanex.activities.ToolbarActivityInterface;
import com.evsanex.view.Toolbar;

public abstract class ToolbarFragment extends RequestFragment {
    public static final String WITH_BACK = "withBack";
    public static final String WITH_MENU = "withMenu";
    private ToolbarActivityInterface callback;

    private boolean withBack;
    private boolean withMenu;

    private Toolbar toolbar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with ClassCastException so a missing host contract shows at attach time
        // rather than on the first button press.
        Activity activity = (Activity) context;

        if (activity instanceof ToolbarActivityInterface) {
            callback = (ToolbarActivityInterface) activity;
        } else {
            throw new ClassCastException("Parent activity must implements " + ToolbarActivityInterface.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both flags stay false and no header button is shown.
        if (getArguments() != null) {
            withBack = getArguments().getBoolean(WITH_BACK, false);
            withMenu = getArguments().getBoolean(WITH_MENU, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar wraps the view with id topBar; layouts without it leave toolbar null, and
        // setTitle and the button setup then do nothing.
        if (findViewById(R.id.topBar) != null) {
            toolbar = new Toolbar(findViewById(R.id.topBar));
        }

        if (toolbar != null && (withBack || withMenu)) {
            // Back wins when both flags are set; the initial 0 is never passed on because the
            // enclosing check requires at least one flag.
            int imageRes = 0;
            if (withBack) {
                imageRes = R.drawable.button_back_drawable;
            } else if (withMenu) {
                imageRes = R.drawable.button_menu_drawable;
            }
            toolbar.setButtonAction(buttonClickListener, imageRes);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Passes withBack so a back button closes the screen and a menu button opens the menu.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onHeaderButtonClicked(withBack);
        }
    };


    protected void setTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    protected void onHeaderButtonClicked(boolean isBack) {
        if (isBack) {
            callback.closeCurrentScreen();
        } else {
            callback.showMenu();
        }
    }

    /**
     * withBack and withMenu reset each other, so the last call wins; with neither called the
     * fragment gets no header button.
     */
    public static abstract class Builder<T extends ToolbarFragment> {
        private boolean withBack;
        private boolean withMenu;

        public Builder<T> withBack() {
            withBack = true;
            withMenu = false;
            return this;
        }

        public Builder<T> withMenu() {
            withBack = false;
            withMenu = true;
            return this;
        }

        protected abstract T createFragment();

        public T build() {
            T fragment = createFragment();

            Bundle args = new Bundle();
            if (withBack) {
                args.putBoolean(WITH_BACK, true);
            } else if (withMenu) {
                args.putBoolean(WITH_MENU, true);
            }
            // Subclasses add their own entries in setupArgs before the bundle is attached to the
            // fragment.
            setupArgs(args);
            fragment.setArguments(args);
            return fragment;
        }

        protected void setupArgs(Bundle args) {

        }
    }
}
