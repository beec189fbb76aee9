/*
 * Runs the main library screen: it settles a language, then drives the categories, authors, author
 * info and books panes, plus popups and a download-all control. When the inflated layout has a
 * language chooser button it builds a multi-pane screen of tagged child fragments, or finds them
 * again after recreation; otherwise it works single-pane, swapping screens in one inner container.
 * On the first resume it shows the start screen for any stored language and always requests the
 * languages list, whose result stores the language count and, if no language was stored, picks one
 * and shows the start screen. Child callbacks then flow through here: categories loaded, category
 * selected, authors loaded or selected, then books. Section selection records the current category
 * and section, which, together with the resumed state and purchase state, decide whether the
 * download-all control shows.
 */
package com.evsanex.hlscreens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.activities.ToolbarActivityInterface;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.evsanex.model.CategoriesList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.api.evsanex.model.Section;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.RequestFragment;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.library.LibraryFragmentCallback;
import com.evsanex.hlscreens.downloadall.DownloadAllConfirmDialog;
import com.evsanex.hlscreens.downloadall.DownloadAllHelper;
import com.evsanex.hlscreens.main.AuthorInfoFragment;
import com.evsanex.hlscreens.main.authors.AuthorsFragment;
import com.evsanex.hlscreens.main.authors.AuthorsPhoneFragment;
import com.evsanex.hlscreens.main.banner.BannersFragment;
import com.evsanex.hlscreens.main.books.BooksFragment;
import com.evsanex.hlscreens.main.categories.CategoriesFragment;
import com.evsanex.hlscreens.main.categories.PaidCategoryFragment;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;
import com.evsanex.hlscreens.main.languagechooser.LanguagesListFragment;
import com.evsanex.hlscreens.main.search.SearchFragment;
import com.evsanex.hlscreens.reading.ReadingActivity;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.Utils;
import com.evsanex.view.DownloadAllControl;
import com.evsanex.view.ModeControl;

public class EvsaNexFragment extends RequestFragment
        implements LanguagesListFragment.Callback, CategoriesFragment.Callback, AuthorsPhoneFragment.Callback,
        BooksFragment.Callback, HLBaseBooksFragment.Callback, DownloadAllConfirmDialog.DownloadDialogListener {

    public static final String LOG_TAG = "EvsaNexFragment";

    /**
     * Request code checked in onRequestPermissionsResult; a denied result for it finishes the host
     * activity.
     */
    private static final int PERMISSION_STORAGE_REQUEST = 1221;
    /**
     * Argument keys read once in onCreate: the category to open when categories first load, and a
     * language that overwrites the stored one.
     */
    public static final String PENDING_CATEGORY = "PENDING_CATEGORY";
    public static final String PENDING_LANG = "PENDING_LANG";
    /**
     * Request id that ties runLangRequest to langListListener through the registerListener call in
     * onCreate.
     */
    private static final int LANG_REQUEST = 1;

    /**
     * Tags under which child fragments are added, so they can be found again after the fragment is
     * recreated.
     */
    public static final String AUTHORS_FRAGMENT = "authorsFragment";
    public static final String BOOKS_FRAGMENT = "booksFragment";
    /**
     * Bundle key for whether the popup dim panel was visible; written in onSaveInstanceState and
     * read back in onViewCreated.
     */
    public static final String DIM_VISIBLE = "DIM_VISIBLE";
    public static final String CATEGORIES_FRAGMENT = "categoriesFragment";
    public static final String AUTHOR_INFO_FRAGMENT = "authorInfoFragment";
    public static final String PAID_CATEGORY_FRAGMENT = "paidCategoryFragment";
    private DownloadAllControl downloadAllControl;
    /**
     * Category and section last reported through onSectionSelected; both must be non-null before
     * the download-all control can show or its dialog open.
     */
    private Category currentCategory;
    private Section currentSection;
    /**
     * Re-runs the download-all check whenever the child back stack changes, since a language or
     * search screen on top hides the control; registered only between onResume and onPause.
     */
    private final FragmentManager.OnBackStackChangedListener onBackStackChangedListener
            = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            checkDownloadAllControl();
        }
    };
    /**
     * Its listener is added in onAttach and removed in onDetach, so purchase events arrive only
     * while attached.
     */
    private final PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();

    public static final String AUTHORS_PHONE = "authorsPhone";

    /**
     * The host activity, cast in onAttach; used to close screens, show the menu and switch to the
     * kiosk.
     */
    private ToolbarActivityInterface callback;
    /**
     * Null when the layout has no language chooser button; in that case categoriesFragment also
     * stays null, which isPhone reads as the single-pane layout.
     */
    private TextView langButton;
    private View progressContainer;
    /**
     * True only for a creation without saved state; onResume clears it so the start-up flow runs
     * once.
     */
    private boolean firstStart;

    /**
     * These pane fragments are set only in the multi-pane layout; in the single-pane layout they
     * stay null and AuthorsPhoneFragment plus pushed screens take their place.
     */
    private CategoriesFragment categoriesFragment;
    private AuthorsFragment authorsFragment;
    private BooksFragment booksFragment;
    private AuthorInfoFragment authorInfoFragment;

    /**
     * Category to open once the categories list loads; cleared in onCategoriesLoaded whether or
     * not it was found.
     */
    private String pendingCategoryId;

    /**
     * Backdrop shown behind popups; touching it closes the current screen. Null in layouts without
     * it.
     */
    private View popupDimPanel;
    private LibraryFragmentCallback libraryFragmentCallback;

    public EvsaNexFragment() {
    }

    /**
     * Creates the fragment with no pending category or language, so start-up uses the stored or
     * the device language.
     */
    public static EvsaNexFragment newInstance() {
        return new EvsaNexFragment();
    }

    /**
     * Creates the fragment so it opens the given category and, if lang is non-null, stores lang as
     * the current language in onCreate. Example: newInstance(id, null) keeps the stored language
     * but still opens category id.
     */
    public static EvsaNexFragment newInstance(String categoryId, String lang) {
        EvsaNexFragment fragment = new EvsaNexFragment();
        Bundle arg = new Bundle();
        arg.putString(PENDING_CATEGORY, categoryId);
        arg.putString(PENDING_LANG, lang);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Handles the languages list. If a language was already stored, only the count and button are
     * refreshed because onResume already showed the start screen; otherwise a language is chosen,
     * stored and the start screen shown now.
     */
    private final RetainableResultReceiver.Listener<LanguagesList> langListListener
        = new RetainableResultReceiver.Listener<LanguagesList>() {
        @Override
        public void onSuccess(Bundle requestExtras, LanguagesList response) {
            String lastStoredLang = LanguageManager.get().getLastStoredLang();
            if (lastStoredLang != null) {
                // The count decides whether the language button and the hint appear: with a single
                // language both stay hidden.
                LanguageManager.get().storeLangCount(response.getLanguages().size());
                if (langButton != null) {
                    langButton.setText(LanguageManager.get().getLastStoredLang());
                    langButton.setVisibility(LanguageManager.get().getLangCount() <= 1 ? View.GONE : View.VISIBLE);
                } else {
                    // Without a language button the single-pane authors fragment carries its own
                    // button, so it is told to refresh instead.
                    AuthorsPhoneFragment authorsPhoneFragment
                            = (AuthorsPhoneFragment)getChildFragmentManager().findFragmentByTag(AUTHORS_PHONE);
                    authorsPhoneFragment.updateLangButton();
                }
                return;
            }
            // Prefers the device language when the list offers it, else the first listed language.
            // Example: device language fr with list [en, de] picks en.
            Language language = response.getLang(LanguageManager.get().getDeviceDefaultLang());
            if (language == null) {
                language = response.getLanguages().get(0);
            }
            // Stored before showStartScreen so later reads, such as the download-all check and
            // dialog, see the chosen language.
            LanguageManager.get().storeLastSelectedLang(language.getIsoCode());
            LanguageManager.get().storeLangCount(response.getLanguages().size());
            showStartScreen(language.getIsoCode());
        }

        @Override
        public void onError(Bundle requestExtras, String errorMessage) {
            // Retries the request at once on every error; when no language is stored the progress
            // overlay stays until a list arrives.
            runLangRequest();
        }
    };

    /**
     * The host activity must implement both ToolbarActivityInterface and LibraryFragmentCallback,
     * otherwise attaching throws a ClassCastException. Also subscribes to purchase events until
     * onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = (Activity)context;
        try {
            callback = (ToolbarActivityInterface)activity;
            libraryFragmentCallback = (LibraryFragmentCallback)activity;
            purchaseManager.addListener(purchaseStatusListener);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EvsaNexFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        purchaseManager.removeListener(purchaseStatusListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment skips the start-up flow in onResume and relies on its restored
        // child fragments.
        firstStart = savedInstanceState == null;
        // Registered before any request runs, so the languages result always has a listener.
        registerListener(LANG_REQUEST, LanguagesList.class, langListListener);
        if (getArguments() != null) {
            pendingCategoryId = getArguments().getString(PENDING_CATEGORY);
            String lang = getArguments().getString(PENDING_LANG);
            // Overwrites the stored language before any view reads it, so the start screen opens
            // in this language.
            if (lang != null) {
                LanguageManager.get().storeLastSelectedLang(lang);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressContainer = findViewById(R.id.progressContainer);
        // Swallow touches while the progress overlay is shown
        progressContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        langButton = (TextView)findViewById(R.id.languageChooserButton);
        // The language button marks the multi-pane layout: only then are toolbar buttons, the mode
        // control and the pane fragments set up here.
        if (langButton != null) {
            findViewById(R.id.languageChooserButton).setOnClickListener(v
                    -> showPopup(R.id.languageChooserContainer, LanguagesListFragment.newInstance()));
            findViewById(R.id.searchButton).setOnClickListener(v
                    -> showPopup(R.id.searchPopupContainer, SearchFragment.newInstance()));
            findViewById(R.id.menuButton).setOnClickListener(v -> showMenu());
            ModeControl modeControl = (ModeControl)findViewById(R.id.modeControl);
            modeControl.setMode(ModeControl.Mode.Library);
            // The screen is already in library mode, so only the kiosk switch does anything.
            modeControl.setCallback(new ModeControl.Callback() {
                @Override
                public void goToLibrary() {
                }

                @Override
                public void goToKiosk() {
                    EvsaNexFragment.this.goToKiosk();
                }

            });
            
            // Finding the categories fragment by tag tells a first creation apart from a
            // recreation in which the child manager restored every pane.
            categoriesFragment = (CategoriesFragment)getChildFragmentManager().findFragmentByTag(CATEGORIES_FRAGMENT);
            // Each pane is added to its own container in its own transaction; the banners fragment
            // gets no tag because it is never looked up.
            if (categoriesFragment == null) {
                categoriesFragment = new CategoriesFragment();
                authorsFragment = new AuthorsFragment();
                booksFragment = new BooksFragment();
                authorInfoFragment = new AuthorInfoFragment();

                getChildFragmentManager().beginTransaction()
                        .add(R.id.bannersFragmentContainer, new BannersFragment())
                        .commit();

                getChildFragmentManager().beginTransaction()
                        .add(R.id.categoriesFragmentContainer, categoriesFragment,
                                CATEGORIES_FRAGMENT)
                        .commit();

                getChildFragmentManager().beginTransaction()
                        .add(R.id.authorsFragmentContainer, authorsFragment, AUTHORS_FRAGMENT)
                        .commit();

                getChildFragmentManager().beginTransaction()
                        .add(R.id.booksFragmentContainer, booksFragment, BOOKS_FRAGMENT)
                        .commit();

                getChildFragmentManager().beginTransaction()
                        .add(R.id.authorInfoFragmentContainer, authorInfoFragment, AUTHOR_INFO_FRAGMENT)
                        .commit();
            } else {
                // After recreation the restored instances are reused; adding new ones would
                // duplicate the panes.
                authorsFragment = (AuthorsFragment)getChildFragmentManager().findFragmentByTag(AUTHORS_FRAGMENT);
                booksFragment = (BooksFragment)getChildFragmentManager().findFragmentByTag(BOOKS_FRAGMENT);
                authorInfoFragment = (AuthorInfoFragment)getChildFragmentManager().findFragmentByTag(AUTHOR_INFO_FRAGMENT);
            }
        }

        // With no stored language the languages request must pick one first, so the progress
        // overlay blocks the screen until showStartScreen hides it.
        String lang = LanguageManager.get().getLastStoredLang();
        if (lang == null) {
            progressContainer.setVisibility(View.VISIBLE);
        } else if (langButton != null) {
            langButton.setText(LanguageManager.get().getLastStoredLang());
            langButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
        }
        popupDimPanel = findViewById(R.id.popupDimPanel);
        if (popupDimPanel != null) {
            popupDimPanel.setOnTouchListener(new DimPanelTouchListener());
            // Restores the dim panel visibility saved in onSaveInstanceState, so a popup restored
            // from the back stack keeps its backdrop.
            if (savedInstanceState != null) {
                boolean visible = savedInstanceState.getBoolean(DIM_VISIBLE, false);
                popupDimPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
        downloadAllControl = (DownloadAllControl)findViewById(R.id.downloadAllControl);
        // Opens the confirmation only when a category and section are known; the dialog receives
        // the currently stored language.
        downloadAllControl.setCallback(new DownloadAllControl.Callback() {
            @Override
            public void onDownloadAllClicked() {
                if (currentCategory != null && currentSection != null) {
                    DownloadAllConfirmDialog confirmDialog = DownloadAllConfirmDialog
                            .newInstance(currentCategory, currentSection, LanguageManager.get().getLastStoredLang());
                    confirmDialog.show(getChildFragmentManager(), "downloadDialog");

                }
            }
        });
        // The fragment is not resumed yet, so this hides the control; onResume shows it again if
        // it applies.
        checkDownloadAllControl();
    }

    /**
     * Shows the one-time hint unless it was dismissed before or only one language exists; the
     * first touch hides it and records that in the hint preferences.
     */
    private void showHint() {
        View hint = findViewById(R.id.hint);
        SharedPreferences sp = getContext().getSharedPreferences("hint", Context.MODE_PRIVATE);
        boolean wasShown = sp.getBoolean("wasShown", false);
        hint.setVisibility(wasShown || LanguageManager.get().getLangCount() <= 1 ? View.GONE : View.VISIBLE);
        hint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hint.setVisibility(View.GONE);
                sp.edit().putBoolean("wasShown", true).apply();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        checkDownloadAllControl();
        // Start-up flow: a stored language shows the start screen at once, and the languages
        // request still runs to refresh the count or, with none stored, to choose the language.
        if (firstStart) {
            firstStart = false;
            String lang = LanguageManager.get().getLastStoredLang();
            if (lang != null) {
                showStartScreen(lang);
            }
            runLangRequest();
        }
        // Added on resume and removed on pause, matching the isResumed check in
        // checkDownloadAllControl.
        getChildFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        checkDownloadAllControl();
        getChildFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (popupDimPanel != null) {
            outState.putBoolean(DIM_VISIBLE, popupDimPanel.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public void closePopup() {
        hidePopupDimPanel();
        callback.closeCurrentScreen();
    }

    public void hidePopupDimPanel() {
        if (popupDimPanel != null) {
            popupDimPanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * After a purchase the category is selected again, which removes the paid overlay and loads
     * its authors; skipped in the single-pane layout, where authorsFragment is null.
     */
    private final PurchaseManager.StatusListener purchaseStatusListener = new PurchaseManager.SimpleStatusListener() {
        @Override
        public void categoryPurchased(Category category) {
            if (authorsFragment != null) {
                onCategorySelected(category);
            }
        }

        @Override
        public void categoryFailed(Category category) {
        }
    };

    @Override
    public void onDialogHide() {
        checkDownloadAllControl();
    }

    private final DownloadAllHelper downloadAllHelper = DownloadAllHelper.get();

    /**
     * Hides the download-all control when not resumed, under a language or search screen, with no
     * current category and section, when that section is already downloaded or downloading in the
     * stored language, or when the category is paid and not purchased. Example: a free category
     * whose section is neither downloaded nor downloading shows the control and gives the authors
     * list its extra height.
     */
    private void checkDownloadAllControl() {
        if (!isResumed()) {
            if (downloadAllControl != null) {
                downloadAllControl.setVisibility(View.GONE);
            }
            return;
        }
        // The inner container holds any pushed screen; a language or search screen there hides the
        // control.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.innerFragmentsContainer);
        if (fragment instanceof LanguagesListFragment || fragment instanceof SearchFragment) {
            if (downloadAllControl != null) {
                downloadAllControl.setVisibility(View.GONE);
            }
            return;
        }
        if (currentCategory != null && currentSection != null && downloadAllControl != null) {
            String lang = LanguageManager.get().getLastStoredLang();
            String categoryId = currentCategory.getId();
            String sectionId = currentSection.getId();
            if (!downloadAllHelper.isDownloaded(categoryId, sectionId, lang)
                    && !downloadAllHelper.isDownloading(categoryId, sectionId, lang)
                    && (!currentCategory.isPaid() || purchaseManager.isCategoryPurchased(currentCategory))) {
                downloadAllControl.setVisibility(View.VISIBLE);
                useAuthorsListAdditionalHeight(true);
            } else {
                downloadAllControl.setVisibility(View.GONE);
                useAuthorsListAdditionalHeight(false);
            }
        } else {
            if (downloadAllControl != null) {
                downloadAllControl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes the flag to whichever authors list is on screen: the tagged AuthorsPhoneFragment in
     * the single-pane layout, else the multi-pane authorsFragment.
     */
    private void useAuthorsListAdditionalHeight(boolean useAdditionalHeight) {
        if (isPhone()) {
            AuthorsPhoneFragment authorsPhoneFragment
                    = (AuthorsPhoneFragment)getChildFragmentManager().findFragmentByTag(AUTHORS_PHONE);
            if (authorsPhoneFragment != null) {
                authorsPhoneFragment.useListAdditionalHeight(useAdditionalHeight);
            }
        } else {
            authorsFragment.useListAdditionalHeight(useAdditionalHeight);
        }
    }

    @Override
    public void onLanguageSelected(Language language) {
        if (langButton != null) {
            langButton.setText(language.getIsoCode());
            langButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
        }
        if (isPhone()) {
            replaceFragments(AuthorsPhoneFragment.newInstance(language.getIsoCode(), null), AUTHORS_PHONE);
        } else {
            closePopup();
            categoriesFragment.updateLang(language.getIsoCode(), pendingCategoryId);
        }
    }

    @Override
    public void onCategoriesLoaded(CategoriesList categoriesList) {
        Category category = null;
        if (pendingCategoryId != null) {
            category = Utils.getCategory(categoriesList.getCategories(), pendingCategoryId);
            pendingCategoryId = null;
        }
        if (category == null) {
            category = categoriesList.getCategories().get(0);
        }
        onCategorySelected(category);
    }

    @Override
    public void onCategorySelected(Category category) {
        Fragment paidCategoryFragment = getChildFragmentManager().findFragmentByTag(PAID_CATEGORY_FRAGMENT);
        if (paidCategoryFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(paidCategoryFragment)
                    .commitAllowingStateLoss();
        }
        if (category.isPaid() && !purchaseManager.isCategoryPurchased(category)) {
            Section section = category.getSections().get(0);
            onSectionSelected(category, section);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.paidCategoryFragmentContainer, PaidCategoryFragment.newInstance(category),
                            PAID_CATEGORY_FRAGMENT)
                    .commitAllowingStateLoss();
        } else {
            authorsFragment.updateCategory(category);
            authorInfoFragment.updateAuthor(null);
            booksFragment.updateAuthor(null, null, null);
        }
    }

    @Override
    public void onAuthorsLoaded(AuthorsList authorsList, Category category, Section section) {
        if (authorInfoFragment != null) {
            Author author = authorsList.getAuthors().get(0);
            authorInfoFragment.updateAuthor(author);
            booksFragment.updateAuthor(author, category, section);
        }
    }

    @Override
    public void onAuthorSelected(Author author, Category category, Section section) {
        if (authorInfoFragment == null) {
            addFragment(BooksFragment.newInstance(author, category, section));
        } else {
            booksFragment.updateAuthor(author, category, section);
            authorInfoFragment.updateAuthor(author);
        }
    }

    @Override
    public void onSectionSelected(Category category, Section section) {
        currentCategory = category;
        currentSection = section;
        checkDownloadAllControl();
    }

    @Override
    public void onBooksLoaded(BooksList booksList) {
    }

    @Override
    public void onLanguagesLoaded(LanguagesList languagesList) {
    }

    @Override
    public void showSearch() {
        addFragment(SearchFragment.newInstance());
    }

    @Override
    public void showLangChooser() {
        addFragment(LanguagesListFragment.newInstance());
    }

    @Override
    public void showMenu() {
        // Records a menu button event in analytics before opening the host's menu.
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("HL_Main_Screen_Menu_button")
                .build());
        callback.showMenu();
    }

    @Override
    public void goToKiosk() {
        callback.goToKiosk();
    }

    @Override
    public void openEvsaNexCategory(String categoryId, String lang) {
        libraryFragmentCallback.openEvsaNexCategory(categoryId, lang);
    }

    @Override
    public void openBook(Book book, DownloadModule downloadModule) {
        Log.d(LOG_TAG, "openBook " + downloadModule.getFile());
        startActivity(ReadingActivity.createIntent(getContext(), book, downloadModule.getFileForOpen()));
    }

    @Override
    public void showAuthorInfo(Author author) {
        addFragment(AuthorInfoFragment.newInstance(author));
    }

    /**
     * Dims the background and places the popup in its container on the back stack, so popping the
     * stack removes it.
     */
    private void showPopup(int containerId, Fragment fragment) {
        showPopupDimPanel();
        getChildFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void showPopupDimPanel() {
        popupDimPanel.setVisibility(View.VISIBLE);
    }

    private void replaceFragments(Fragment fragment) {
        replaceFragments(fragment, null);
    }

    /**
     * Clears the whole child back stack synchronously before replacing the inner content, so the
     * new fragment becomes the only root screen.
     */
    private void replaceFragments(Fragment fragment, String tag) {
        getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.innerFragmentsContainer, fragment, tag)
                .commit();
    }

    /**
     * Pushes a screen over the inner container onto the back stack; the back stack listener then
     * re-runs the download-all check.
     */
    private void addFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.innerFragmentsContainer, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Hides the loading overlay and shows content for lang: single-pane replaces the inner
     * container with a tagged authors fragment, multi-pane reloads categories. Both receive the
     * pending category id.
     */
    private void showStartScreen(String lang) {
        progressContainer.setVisibility(View.GONE);
        if (langButton != null) {
            langButton.setText(lang);
            langButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
        }
        if (isPhone()) {
            replaceFragments(AuthorsPhoneFragment.newInstance(lang, pendingCategoryId), AUTHORS_PHONE);
        } else {
            categoriesFragment.updateLang(lang, pendingCategoryId);
        }
        showHint();
    }

    /**
     * True when onViewCreated found no language chooser button and so created no categories pane.
     */
    private boolean isPhone() {
        return categoriesFragment == null;
    }

    private void runLangRequest() {
        Intent intent = HLRequestBuilder.getLanguagesIntent(getContext());
        runRequest(LANG_REQUEST, LanguagesList.class, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(LOG_TAG, "EvsanexFragment onRequestPermissionsResult PERMISSION_STORAGE_REQUEST");
        if (requestCode == PERMISSION_STORAGE_REQUEST) {
            if (grantResults.length == 1
                    && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                getActivity().finish();
            }
        }
    }

    /**
     * Closes the current popup on the first touch-down and consumes every touch, so nothing under
     * the dim panel reacts.
     */
    private class DimPanelTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                hidePopupDimPanel();
                callback.closeCurrentScreen();
            }
            return true;
        }
    }

}
