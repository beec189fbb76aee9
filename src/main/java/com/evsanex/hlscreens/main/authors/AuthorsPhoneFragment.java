/*
 * Hosts the phone layout of the author library by adding category, author-list and banner child
 * fragments, choosing a category once categories load, and forwarding author, section and toolbar
 * actions to the parent fragment's Callback. A pending category id from the arguments is tried
 * first when categories arrive and is dropped after that one attempt; if it is absent or
 * unmatched, the first category is used. Choosing a paid category that is not yet purchased shows
 * a paid-category overlay instead of updating the author list. A purchase event from the
 * PurchaseManager listener runs the selection again, which removes the overlay before the purchase
 * check is repeated.
 */
package com.evsanex.hlscreens.main.authors;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.CategoriesList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Section;
import com.evsanex.fragments.BaseFragment;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.hlscreens.main.banner.BannersFragment;
import com.evsanex.hlscreens.main.categories.CategoriesFragment;
import com.evsanex.hlscreens.main.categories.PaidCategoryFragment;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.Utils;
import com.evsanex.view.ModeControl;

public class AuthorsPhoneFragment extends BaseFragment implements CategoriesFragment.Callback,
        AuthorsFragment.Callback {

    private static final String LANG = "lang";
    public static final String CATEGORIES = "categories";
    public static final String PAID_CATEGORY = "paidCategory";
    public static final String AUTHORS = "authors";
    public static final String PENDING_CATEGORY = "pendingCategory";

    private CategoriesFragment categoriesFragment;
    private AuthorsFragment authorsFragment;
    private String lang;
    private TextView langsButton;
    private String pendingCategoryId;
    /**
     * Fetched from the application when the fragment is constructed; statusListener is registered
     * with it in onAttach and removed in onDetach, so purchase events arrive only while the
     * fragment is attached.
     */
    private PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();
    private Callback authorsFragmentCallback;
    private ModeControl modeControl;

    /**
     * A completed purchase selects the category again, so the old overlay is removed and the
     * purchase status is checked anew.
     */
    public PurchaseManager.StatusListener statusListener = new PurchaseManager.SimpleStatusListener() {
        @Override
        public void categoryPurchased(Category category) {
            onCategorySelected(category);
        }

        @Override
        public void categoryFailed(Category category) {

        }
    };

    public AuthorsPhoneFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments Bundle rather than fields so they survive fragment recreation;
     * onCreate reads them back.
     */
    public static AuthorsPhoneFragment newInstance(String lang, String pendingCategory) {
        AuthorsPhoneFragment fragment = new AuthorsPhoneFragment();
        Bundle args = new Bundle();
        args.putString(LANG, lang);
        args.putString(PENDING_CATEGORY, pendingCategory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment, not the activity, must implement Callback; the cast throws
        // ClassCastException if it does not.
        authorsFragmentCallback = (Callback) getParentFragment();
        purchaseManager.addListener(statusListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        purchaseManager.removeListener(statusListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lang = getArguments().getString(LANG);
        pendingCategoryId = getArguments().getString(PENDING_CATEGORY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_authors_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Child fragments outlive view recreation under their tags, so they are looked up before
        // any are created.
        categoriesFragment = (CategoriesFragment) getChildFragmentManager().findFragmentByTag(CATEGORIES);
        authorsFragment = (AuthorsFragment) getChildFragmentManager().findFragmentByTag(AUTHORS);

        // A missing categories fragment is taken to mean no children exist yet. The banner
        // fragment is added without a tag, so it is never looked up later.
        if (categoriesFragment == null) {
            categoriesFragment = CategoriesFragment.newInstance(lang, pendingCategoryId);
            authorsFragment = new AuthorsFragment();

            getChildFragmentManager().beginTransaction().add(R.id.categoriesFragmentContainer,
                    categoriesFragment, CATEGORIES).commit();
            getChildFragmentManager().beginTransaction().add(R.id.authorsFragmentContainer,
                    authorsFragment, AUTHORS).commit();

            getChildFragmentManager().beginTransaction().add(R.id.bannersFragmentContainer,
                    new BannersFragment()).commit();
        } else {
            // On recreation the existing categories fragment gets the current language and pending
            // id instead of being replaced.
            categoriesFragment.updateLang(lang, pendingCategoryId);
        }

        langsButton = (TextView) findViewById(R.id.languageChooserButton);
        langsButton.setText(LanguageManager.get().getLastStoredLang());
        // The language button is hidden when only one language is available.
        langsButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
        langsButton.setOnClickListener(v -> authorsFragmentCallback.showLangChooser());

        findViewById(R.id.searchButton).setOnClickListener(v -> authorsFragmentCallback.showSearch());
        findViewById(R.id.menuButton).setOnClickListener(v -> authorsFragmentCallback.showMenu());

        modeControl = (ModeControl) findViewById(R.id.modeControl);
        // This screen is the library side, so goToLibrary does nothing and only the kiosk switch
        // is forwarded.
        modeControl.setMode(ModeControl.Mode.Library);
        modeControl.setCallback(new ModeControl.Callback() {
            @Override
            public void goToLibrary() {

            }

            @Override
            public void goToKiosk() {
                authorsFragmentCallback.goToKiosk();
            }
        });
    }

    /**
     * The pending id is cleared whether or not it matched. For example, a pending id missing from
     * the list falls back to index 0; an empty category list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    @Override
    public void onCategoriesLoaded(CategoriesList categoriesList) {

        Category toSelect = null;

        if (pendingCategoryId != null) {
            toSelect = Utils.getCategory(categoriesList.getCategories(), pendingCategoryId);
            pendingCategoryId = null;
        }

        if (toSelect == null) {
            toSelect = categoriesList.getCategories().get(0);
        }

        onCategorySelected(toSelect);

    }

    @Override
    public void onCategorySelected(Category category) {
        // Any existing overlay is removed first, so at most one exists under PAID_CATEGORY.
        // commitAllowingStateLoss lets this run after state is saved, for example from the
        // purchase listener, though such a transaction is not kept in the saved state.
        Fragment paidCategoryFragment = getChildFragmentManager().findFragmentByTag(PAID_CATEGORY);

        if (paidCategoryFragment != null) {
            getChildFragmentManager().beginTransaction().remove(paidCategoryFragment)
                    .commitAllowingStateLoss();
        }

        if (category.isPaid() && !purchaseManager.isCategoryPurchased(category)) {
            // For a locked category the parent is told about its first section (an empty section
            // list throws here), and the author list keeps showing the previous category.
            authorsFragmentCallback.onSectionSelected(category, category.getSections().get(0));

            getChildFragmentManager().beginTransaction().add(R.id.paidCategoryFragmentContainer,
                    PaidCategoryFragment.newInstance(category), PAID_CATEGORY).commitAllowingStateLoss();
        } else {
            authorsFragment.updateCategory(category);
        }
    }

    @Override
    public void onAuthorSelected(Author author, Category category, Section section) {
        authorsFragmentCallback.onAuthorSelected(author, category, section);
    }

    @Override
    public void onSectionSelected(Category category, Section section) {
        authorsFragmentCallback.onSectionSelected(category, section);
    }

    @Override
    public void onAuthorsLoaded(AuthorsList authorsList, Category category, Section section) {

    }

    /**
     * authorsFragment is null until onViewCreated, so calls made earlier are ignored.
     */
    public void useListAdditionalHeight(boolean useAdditionalHeight) {
        if (authorsFragment != null) {
            authorsFragment.useListAdditionalHeight(useAdditionalHeight);
        }
    }

    /**
     * Same setup as onViewCreated; langsButton is only set after the view is created, so this must
     * not be called before then.
     */
    public void updateLangButton() {
        langsButton.setText(LanguageManager.get().getLastStoredLang());
        langsButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Extends AuthorsFragment.Callback so author and section events pass through unchanged, and
     * adds the toolbar and mode-switch actions.
     */
    public interface Callback extends AuthorsFragment.Callback {
        void showLangChooser();

        void showSearch();

        void showMenu();

        void goToKiosk();
    }
}
