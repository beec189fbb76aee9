/*
 * Fills the side menu shown in the host activity's DrawerLayout and forwards menu clicks to the
 * activity through Callback. Rows are inflated into menuContainer and the whole menu is rebuilt
 * each time the User reports a state change while the fragment is started. Each row's click closes
 * the drawer first and then calls the callback if one is attached. It also sends analytics events
 * when the drawer is opened by an edge drag and when the editors' choice category is picked. The
 * drawer is looked up in onActivityCreated, and showMenu, hideMenu and isMenuOpened use it
 * directly, so they need that step to have run.
 */
package com.evsanex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.model.SuperCategory;
import com.evsanex.user.User;
import com.evsanex.user.UserStateListener;

public class NavigationDrawerFragment extends BaseFragment implements UserStateListener {

    /**
     * Taken from the activity in onActivityCreated; closeDrawer checks it for null, the public
     * show/hide/isMenuOpened methods do not.
     */
    private DrawerLayout drawerLayout;
    private ViewGroup menuContainer;
    /**
     * Activity-based inflater, created in onCreate so it exists before onViewCreated builds the
     * rows.
     */
    private LayoutInflater inflater;
    /**
     * One User instance, so the listener removed in onStop is the same one added in onStart.
     */
    private final User user = User.get();

    private Callback callback;

    public interface Callback {
        public void showInfo();

        public void showSettings();

        public void showMyBooks();

        public void showEvsaNex();

        public void showSearch();

        public void showMyFiles();

        public void showFavorites();

        public void openMenuCategory(SuperCategory category);

        public void openCategories();
    }

    /**
     * The host activity must implement Callback; otherwise the cast failure is rethrown with the
     * activity's text.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = (Activity) context;
        try {
            this.callback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that row clicks, which check for null, only close the drawer after detach.
        this.callback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Container for the menu rows; buildMenuSections empties and refills it.
        menuContainer = (ViewGroup) result.findViewById(R.id.menuContainer);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);

        // Sets the drawer's single listener, used only to tell swipe openings from programmatic
        // ones.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            // Set once a drag starts and reset on every open and close, so each opening is judged
            // on its own.
            private boolean beenDragged = false;

            @Override
            public void onDrawerSlide(View view, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View view) {
                // Example: an edge swipe sets STATE_DRAGGING, then this opening sends the event;
                // showMenu opens without dragging and sends nothing.
                if (beenDragged) {
                    HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UI")
                            .setAction("Side_Menu_Edge_Swipe_call")
                            .build());
                }

                beenDragged = false;
            }

            @Override
            public void onDrawerClosed(View view) {
                beenDragged = false;
            }

            @Override
            public void onDrawerStateChanged(int slideState) {
                // Only the dragging state sets the flag; settling and idle leave it as is.
                if (slideState == DrawerLayout.STATE_DRAGGING) {
                    beenDragged = true;
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Swallows every touch on the top container so it does not fall through to views under the
        // drawer.
        findViewById(R.id.topMenuContainer).setOnTouchListener(globalTouchListener);
        // Built here because menuContainer is set in onCreateView, which runs before this.
        buildMenuSections();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so rebuilds happen only while the view
        // exists.
        user.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        user.removeListener(this);
    }

    public void showMenu() {
        // getView() is the drawer child passed to DrawerLayout, so this fragment's root must be
        // that child.
        drawerLayout.openDrawer(getView());
    }

    public void hideMenu() {
        drawerLayout.closeDrawer(getView());
    }

    public boolean isMenuOpened() {
        return drawerLayout.isDrawerOpen(getView());
    }

    @Override
    public void onUserStateChanged(User user) {
        // Any user state change rebuilds the whole menu from scratch.
        buildMenuSections();
    }

    /**
     * Row order: three top rows, a separator, one row per super category, My books, a separator,
     * then account and info. Clearing first keeps repeated calls from duplicating rows.
     */
    private void buildMenuSections() {
        clearSections();
        addSection(getString(R.string.home_lib_section), R.drawable.side_icon_menu_library, evsaNexClickListener);
        addSection(getString(R.string.hl_favorites_section_title), R.drawable.icon_menu_select, favoritesClickListener);
        addSection(getString(R.string.my_files_section), R.drawable.side_icon_menu_myfiles, myFilesClickListener);
        addSeparator();
        for (SuperCategory category : SuperCategory.getSuperCategories(getActivity())) {
            addSection(category.getName(), R.drawable.side_icon_menu_choice, new SuperCategoryOnClickListener(category));
        }
        addSection(getString(R.string.my_books), R.drawable.side_icon_menu_mybooks, myBooksOnClickListener);
        addSeparator();
        addSection(getString(R.string.account), R.drawable.side_icon_menu_account, settingsSectionListener);
        addSection(getString(R.string.info), R.drawable.side_icon_menu_info, infoSectionListener);
    }

    private void addSeparator() {
        // Inflated with the container only for layout params, then added by hand.
        View separator = inflater.inflate(R.layout.menu_divider, menuContainer, false);
        menuContainer.addView(separator);
    }

    private void addSection(String sectionTitle, int iconResource, View.OnClickListener onClickListener) {
        // The icon, the title and the click listener are all bound here; the row is added at the
        // end of the container.
        View sectionView = inflater.inflate(R.layout.list_item_menu_section, menuContainer, false);
        TextView sectionTitleTextView = (TextView) sectionView.findViewById(R.id.menuSectionTitle);
        ImageView sectionIcon = (ImageView) sectionView.findViewById(R.id.sectionIcon);
        sectionIcon.setImageResource(iconResource);
        sectionTitleTextView.setText(sectionTitle);
        sectionView.setOnClickListener(onClickListener);
        menuContainer.addView(sectionView);
    }

    private void clearSections() {
        menuContainer.removeAllViews();
    }

    private final View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UI")
                    .setAction("Side_Menu_Shop_button")
                    .build());
            closeDrawer();
            if (callback != null) {
                callback.openCategories();
            }
        }
    };

    private final View.OnClickListener myBooksOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) {
                callback.showMyBooks();
            }
        }
    };

    private final View.OnClickListener settingsSectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) {
                callback.showSettings();
            }
        }
    };

    private final View.OnClickListener infoSectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) {
                callback.showInfo();
            }
        }
    };

    private final View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) {
                callback.showSearch();
            }
        }
    };

    private final View.OnClickListener evsaNexClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) {
                callback.showEvsaNex();
            }
        }
    };

    private final View.OnClickListener myFilesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) {
                callback.showMyFiles();
            }
        }
    };

    private final View.OnClickListener favoritesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            if (callback != null) {
                callback.showFavorites();
            }
        }
    };

    /**
     * Null-safe, so a click before onActivityCreated just skips closing.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(getView());
        }
    }

    /**
     * One instance per category row, keeping the category that the row opens.
     */
    private class SuperCategoryOnClickListener implements View.OnClickListener {

        private final SuperCategory category;

        public SuperCategoryOnClickListener(SuperCategory category) {
            this.category = category;
        }

        @Override
        public void onClick(View v) {
            closeDrawer();
            // Case-insensitive match against the localized editors' choice name sends the tracking
            // event; every category still opens below.
            if (getString(R.string.menu_editors_choice).equalsIgnoreCase(category.getName())) {
                HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("Side_Menu_Editorial_Selection")
                        .build());
            }
            if (callback != null) {
                callback.openMenuCategory(category);
            }
        }
    }

    /**
     * Prevents navigation menu clicks from passing to underlying views
     */
    private final View.OnTouchListener globalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

}
