/*
 * Hosts the library's main screen, swapping fragments in one container in response to callbacks
 * from its fragments and the navigation drawer; on tablets, settings-style screens go to a second
 * container instead. Root screens are set by replaceFragments, which empties the back stack, while
 * addFragment stacks a screen so Back returns to the previous one. onBackPressed first unwinds the
 * child stacks of the fragments tagged "evsanex" and "kiosk". On a fresh start onCreate asks for
 * storage permissions and shows the first screen and the privacy policy dialog. Each onResume may
 * reopen the last PDF, unless a notification link was just handled, and listens for connectivity
 * changes until onPause.
 */
package com.evsanex.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.AppRestoreManager;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.SuperCategory;
import com.evsanex.audiobook.AudioBookFragment;
import com.evsanex.audiobook.AudioPlayerImpl;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.AccountFragment;
import com.evsanex.fragments.BannerLinkProcessor;
import com.evsanex.fragments.BookFragment;
import com.evsanex.fragments.BookPreviewFragment;
import com.evsanex.fragments.NavigationDrawerFragment;
import com.evsanex.fragments.library.CategoriesFragment;
import com.evsanex.fragments.library.CategoryFragment;
import com.evsanex.fragments.library.CategoryViewType;
import com.evsanex.fragments.library.LibraryFragmentCallback;
import com.evsanex.fragments.library.MenuCategoryFragment;
import com.evsanex.fragments.library.SearchFragment;
import com.evsanex.fragments.library.SearchType;
import com.evsanex.fragments.library.UserBooksFragment;
import com.evsanex.fragments.subscription.RemoveHelper;
import com.evsanex.fragments.subscription.SubscriptionsFragment;
import com.evsanex.hlscreens.EvsaNexFragment;
import com.evsanex.hlscreens.downloadall.DownloadAllRestoreHelper;
import com.evsanex.hlscreens.imported.ImportedBooksFragment;
import com.evsanex.hlscreens.main.about.AboutFragment;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;
import com.evsanex.hlscreens.main.favorites.FavoritesFragment;
import com.evsanex.hlscreens.main.languagechooser.LanguagesListFragment;
import com.evsanex.hlscreens.main.market.MarketRedirectFragment;
import com.evsanex.hlscreens.main.privacypolicy.PrivacyPolicyFragment;
import com.evsanex.hlscreens.reading.ReadingActivity;
import com.evsanex.hlscreens.zip.ZipHelper;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.AndroidUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryActivity extends AppCompatActivity implements LibraryFragmentCallback, NavigationDrawerFragment.Callback, BookFragment.BookFragmentCallback,
        ToolbarActivityInterface, CategoryFragment.Callback, HLBaseBooksFragment.Callback, LanguagesListFragment.Callback, AccountFragment.Callback, PrivacyPolicyFragment.NoticeDialogListener {

	/**
     * Request codes for Marshmallow permissions
     * */
    private static final int REQUEST_STORAGE_WRITE = 1023;
    private static final int REQUEST_STORAGE_READ = 1024;
    /**
     * Preference key that holds true once the user has accepted the privacy policy dialog.
     */
    public static final String PRIVACY_POLICY_ACCEPTED = "isAcceptedPP";

    public static final String LOG_TAG = "LibraryActivity";
    /**
     * Intent extra key whose value is a link string handed to BannerLinkProcessor.
     */
    public static final String NOTIFICATION = "notification";

    private boolean isPhone;
    private NavigationDrawerFragment navigationDrawerFragment;
    private View noInetView;
    /**
     * Built in onCreate only on a fresh start, so onResume builds it when it is still null after a
     * recreation.
     */
    private IntentFilter connectivityIntentFilter;
    /**
     * Set when a notification link was opened, so the next onResume skips reopening the last PDF;
     * onResume clears it again.
     */
    private boolean dontRestoreReading = false;
    private SharedPreferences preferences;
    /**
     * Read from preferences in onCreate; it stays false when the key is absent, which makes the
     * dialog show.
     */
    private boolean isAcceptedPP = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This preferences file holds both the privacy policy flag and the "was_shown" flag used
        // by goToMainPage.
        preferences = getSharedPreferences("subs_ad_view", Context.MODE_PRIVATE);

        dontRestoreReading = false;

        AndroidUtils.changeConfiguration("ru", true);

        isPhone = getResources().getBoolean(R.bool.is_phone);
        if (isPhone) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getResources().getBoolean(R.bool.separate_books_from_categories);
        setContentView(R.layout.activity_library);
        noInetView = findViewById(R.id.noInetView);
        // Hides the offline banner only until the next updateInternetUi, which runs on resume and
        // on each connectivity broadcast.
        findViewById(R.id.noInetClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noInetView.setVisibility(View.GONE);
            }
        });

        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigationDrawerFragment);

        // Permission requests, the first screen, dialogs and the purchase listener are set up only
        // on a fresh start. After a recreation the fragment manager restores the screens and these
        // steps are skipped.
        if (savedInstanceState == null) {
            if (!checkWritePermissions()) {
                Log.d(LOG_TAG, "ActivityCompat.requestPermissions WRITE_EXTERNAL_STORAGE");
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_STORAGE_WRITE);
            } else if (!checkReadPermissions()) {
                // Asked alone: the write answer also stands for read (see onRequestPermissionsResult),
                // and a second request while one is open is answered at once with nothing.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                    REQUEST_STORAGE_READ);
            }

            showEvsaNex();

            ZipHelper.get().showConfirmDialogIfNeeded(this);

            // The listener removes itself on the first inventory result, so the removal
            // confirmation check runs once per fresh start.
            HLApplication.get().getPurchaseManager().addListener(new PurchaseManager.SimpleStatusListener(){
                @Override
                public void inventoryObtained() {
                    super.inventoryObtained();
                    HLApplication.get().getPurchaseManager().removeListener(this);
                    RemoveHelper.get().showConfirmDialogIfNeeded(LibraryActivity.this);
                }
            });
            connectivityIntentFilter = new IntentFilter();
            connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // On a cold start from a notification the link is handled here, and dontRestoreReading
            // is set before the first onResume reads it.
            if (getIntent().hasExtra(NOTIFICATION)) {
                handleNotificationIntent(getIntent());
            }

            if (preferences.contains(PRIVACY_POLICY_ACCEPTED)) {
                isAcceptedPP = preferences.getBoolean(PRIVACY_POLICY_ACCEPTED, false);
            }

            if (!isAcceptedPP) {
                showPrivacyPolicyDialog();
            }
        }
    }

    /**
     * Shows dialog of Privacy Policy agreement necessity.
     */
    public void showPrivacyPolicyDialog() {
        // Create an instance of the dialog fragment and show it
        PrivacyPolicyFragment dialog = new PrivacyPolicyFragment();
        dialog.show(getSupportFragmentManager(), "PrivacyPolicyFragment");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Persisting true makes the next fresh start skip the dialog. Only the stored value
        // changes; the isAcceptedPP field does not.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PRIVACY_POLICY_ACCEPTED, true);
        editor.apply();
        dialog.dismiss();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Declining the policy closes the activity.
        finish();
    }

    /**
     * Returns true if write permissions granted.
     * */
    private boolean checkWritePermissions() {
        // Below API 23 storage permissions are granted at install time, so the check reports true
        // without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true if read permissions granted.
     * */
    private boolean checkReadPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_STORAGE_WRITE:
                // An empty grantResults means the request was interrupted and counts as a denial.
                // For example, a denied write request shows the write toast and then, falling
                // through, the read toast as well.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.hl_not_allowed_write_storage, Toast.LENGTH_LONG).show();
                }
                // falls through to the read check
            case REQUEST_STORAGE_READ:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.hl_not_allowed_read_storage, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The session starts with the current intent's data URI. On success, a non-empty "url"
        // value from the referring parameters is run as a banner command, and a parse failure only
        // prints the stack trace.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
             if (error == null) {
                 if (referringParams.has("url")) {
                     try {
                         String bannerUrl = referringParams.getString("url");
                         if (!TextUtils.isEmpty(bannerUrl)) {
                             new BannerLinkProcessor(LibraryActivity.this).handleBannerCommand(Uri.parse(bannerUrl));
                         }
                     } catch (JSONException e) {
                         e.printStackTrace();
                     }
                 }
             }
            }
        }, this.getIntent().getData(), this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the Branch session started in onStart see the new
        // intent's data instead of the old one.
        setIntent(intent);
        if (intent.hasExtra(NOTIFICATION)) {
            handleNotificationIntent(intent);
        }
    }

    private void handleNotificationIntent(Intent intent) {
        // The flag is set before onResume runs, so a screen opened from a notification is not
        // covered by the restored PDF.
        dontRestoreReading = true;
        BannerLinkProcessor processor = new BannerLinkProcessor(this);
        // getExtras is non-null here because both callers check hasExtra(NOTIFICATION) first.
        String link = intent.getExtras().getString(NOTIFICATION);
        if (!TextUtils.isEmpty(link)) {
            processor.handleBannerCommand(Uri.parse(link));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DownloadAllRestoreHelper.get().restoreIfNeeded();
        // Either reopens the last PDF or clears the stored reading state. Clearing the flag lets
        // later resumes restore normally again.
        if (!dontRestoreReading) {
            restoreReadingState();
        } else {
            AppRestoreManager.get().resetReading();
            dontRestoreReading = false;
        }
        AndroidUtils.changeConfiguration("ru", true);

        updateInternetUi();

        if (connectivityIntentFilter == null) {
            connectivityIntentFilter = new IntentFilter();
            connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        // Registered on every resume and unregistered in onPause, so the receiver is only active
        // while the activity is in the foreground.
        registerReceiver(connectionBroadcastReceiver, connectivityIntentFilter);
    }

    private void restoreReadingState() {
        // Reopens the PDF only when the restore manager reports the last kiosk book was not
        // closed.
        if (!AppRestoreManager.get().isLastKioskBookClosed()) {
            openStoredPdfBook();
        }
    }

    private void openStoredPdfBook() {
        File bookFile = AppRestoreManager.get().getLastKioskFile();
        // Explicit intent to PdfBookActivity carrying the stored file as a file URI, with the
        // stored title in the "title" extra.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(bookFile), this, PdfBookActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", AppRestoreManager.get().getLastKioskTitle());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectionBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // The audio player is disposed on every Back press, even when Back only pops a child
        // screen inside a fragment.
        AudioPlayerImpl.get(this).dispose();
        EvsaNexFragment evsaNexFragment = (EvsaNexFragment) getSupportFragmentManager().findFragmentByTag("evsanex");
        // The isAdded check skips a tagged fragment that is found but not attached. A successful
        // pop of its child stack consumes the Back press.
        if (evsaNexFragment != null && evsaNexFragment.isAdded()) {
            evsaNexFragment.hidePopupDimPanel();
            if (evsaNexFragment.getChildFragmentManager().popBackStackImmediate())
                return;
        }
        MenuCategoryFragment kioskFragment = (MenuCategoryFragment) getSupportFragmentManager().findFragmentByTag("kiosk");
        if (kioskFragment != null && kioskFragment.isAdded()) {
            kioskFragment.hidePopupDimPanel();
            if (kioskFragment.getChildFragmentManager().popBackStackImmediate())
                return;
        }
        // With no child screen left to pop, Back falls to the activity's own back stack and
        // finishes the activity when that is empty.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioPlayerImpl.get(this).unbind(this);
    }

    @Override
    public void closePopup() {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started for purchases are forwarded to the purchase manager.
        HLApplication.get().getPurchaseManager().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void openCategory(CategoryInfo categoryInfo) {
        openCategory(categoryInfo, null);
    }

    @Override
    public void openCategory(CategoryInfo categoryInfo, String parentCategoryTitle) {
        CategoryViewType viewType = CategoryViewType.Both;
        // Category screens are stacked, so Back returns to the screen that opened them.
        addFragment(CategoryFragment.newInstance(categoryInfo.getId(), viewType, parentCategoryTitle));
    }

    @Override
    public void openCategory(String categoryId) {
        addFragment(CategoryFragment.newInstance(categoryId, CategoryViewType.Both, null));
    }

    @Override
    public void openBook(FullBookInfo fullBookInfo) {
        addFragment(BookFragment.newInstance(fullBookInfo));
        // Each open of the book details screen sends an analytics event labelled with the book
        // title; the id overload labels it with the id.
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KIOSK_Book_Details_Screen")
                .setLabel("name: " + fullBookInfo.getTitle())
                .build());
    }

    @Override
    public void openMenuCategory(SuperCategory category) {
        replaceFragments(MenuCategoryFragment.newInstance(category, true), "kiosk");
    }

    @Override
    public void openCategories() {
        replaceFragments(CategoriesFragment.newInstance());
    }

    @Override
    public void goToMainPage() {
        // The main super category is chosen by a resource-defined index into the list returned by
        // getSuperCategories.
        SuperCategory mainCategory = SuperCategory.getSuperCategories(this).get(
                getResources().getInteger(R.integer.selected_super_category));
        openMenuCategory(mainCategory);

        // Shows the subscriptions screen once, after the main page and on top of it, if there is
        // no subscription and subscriptions are enabled. The flag is saved afterwards so later
        // calls skip it.
        if (!preferences.getBoolean("was_shown", false) &&
                !HLApplication.get().getPurchaseManager().getSubscriptionManager().hasSubscription() &&
                HLApplication.get().getPurchaseManager().getSubscriptionManager().subscriptionsEnabled()) {
            openSubscriptionsScreen();
            preferences.edit().putBoolean("was_shown", true).apply();
        }

    }

    @Override
    public void showSettings() {
        AccountFragment fragment = AccountFragment.newInstance();
        if (isPhone) {
            replaceFragments(fragment);
        } else {
            // On tablets any earlier settings entry is popped inclusively before a new one is
            // added, so repeated opens never stack duplicates.
            getSupportFragmentManager().popBackStack("settings_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsFragmentContainer, fragment)
                    .addToBackStack("settings_fragment")
                    .commit();
        }
    }

    @Override
    public void openBook(int bookId) {
        addFragment(BookFragment.newInstance(bookId));
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KIOSK_Book_Details_Screen")
                .setLabel("bookId: " + bookId)
                .build());
    }

    @Override
    public void openExternalLink(String url) {
        Intent externalIntent = new Intent(Intent.ACTION_VIEW);
        externalIntent.setData(Uri.parse(url));
        // The link is started only when some activity can handle it; otherwise a toast is shown.
        if (AndroidUtils.activityForIntentExist(externalIntent)) {
            startActivity(externalIntent);
        } else {
            Toast.makeText(this, R.string.hl_share_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void doSearch(SearchType searchType, String query, boolean isFullReset) {
        SearchFragment fr = SearchFragment.newInstance(searchType, query);
        // A full reset makes the search the new root screen; otherwise it is stacked on the
        // current screen.
        if (isFullReset) {
            replaceFragments(fr);
        } else {
            addFragment(fr);
        }
    }

    @Override
    public void showMyBooks() {
        replaceFragments(UserBooksFragment.newInstance());
    }

    @Override
    public void showSearch() {
        addFragment(SearchFragment.newInstance(SearchType.All, ""));
    }

    @Override
    public void showInfo() {
        if (isPhone) {
            addFragment(AboutFragment.newInstance());
        } else {
            getSupportFragmentManager().popBackStack("infoFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsFragmentContainer, AboutFragment.newInstance())
                    .addToBackStack("infoFragment")
                    .commit();
        }
    }

    @Override
    public void showBookPreview(String filePath) {
        addFragment(BookPreviewFragment.newInstance(filePath));
    }

    @Override
    public void openAshBook(FullBookInfo fullBookInfo, File decryptedFilesFolder) {
        addFragment(AudioBookFragment.newInstance(fullBookInfo, decryptedFilesFolder));
    }

    @Override
    public void openSubscriptionsScreen() {
        SubscriptionsFragment subscriptionsFragment = SubscriptionsFragment.newInstance();
        if (isPhone) {
            addFragment(subscriptionsFragment);
        } else {
            // Unlike the other tablet screens, subscriptions replace whatever is in the side
            // container rather than adding on top of it.
            getSupportFragmentManager().popBackStack("subs_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingsFragmentContainer, subscriptionsFragment)
                    .addToBackStack("subs_fragment")
                    .commit();
        }
    }

    @Override
    public void showEvsaNex() {
        replaceFragments(EvsaNexFragment.newInstance(), "evsanex");
    }

    @Override
    public void openEvsaNexCategory(String categoryId, String lang) {
        replaceFragments(EvsaNexFragment.newInstance(categoryId, lang), "evsanex");
    }

    @Override
    public void openBook(Book book, DownloadModule downloadModule) {
        Intent intent = ReadingActivity.createIntent(this, book, downloadModule.getFileForOpen());
        startActivity(intent);
    }

    @Override
    public void showMyFiles() {
        if (isPhone) {
            replaceFragments(ImportedBooksFragment.withMenu());
        } else {
            getSupportFragmentManager().popBackStack("my_books", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsFragmentContainer, ImportedBooksFragment.withMenu())
                    .addToBackStack("my_books")
                    .commit();
        }
    }

    @Override
    public void showFavorites() {
        if (isPhone) {
            replaceFragments(FavoritesFragment.withMenu());
        } else {
            getSupportFragmentManager().popBackStack("favorites", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsFragmentContainer, FavoritesFragment.withMenu())
                    .addToBackStack("favorites")
                    .commit();
        }
    }

    @Override
    public void showMarketFragment() {
        if (isPhone) {
            addFragment(MarketRedirectFragment.newInstance());
        } else {
            getSupportFragmentManager().popBackStack("marketRedirect", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsFragmentContainer, MarketRedirectFragment.newInstance())
                    .addToBackStack("marketRedirect")
                    .commit();
        }
    }

    @Override
    public void showLangChooser() {
        addFragment(LanguagesListFragment.newInstance());
    }

    @Override
    public void closeCurrentScreen() {
        onBackPressed();
    }

    @Override
    public void showMenu() {
        navigationDrawerFragment.showMenu();
    }

    @Override
    public void goToKiosk() {
        goToMainPage();
    }

    @Override
    public void closeCurrentFragment() {
        onBackPressed();
    }

    @Override
    public void closeFragments(int count) {
        // Pops at most count entries and stops early when the stack runs out. For example, count 3
        // with one entry pops once.
        for (int i = 0; i < count; i++) {
            if (hasBackStack()) {
                getSupportFragmentManager().popBackStackImmediate();
            } else {
                break;
            }
        }
    }

    @Override
    public void onLanguageSelected(Language language) {
        goToKiosk();
    }

    @Override
    public void onLanguagesLoaded(LanguagesList languages) {
    }

    private void updateInternetUi() {
        // The banner is visible exactly when there is no connection.
        noInetView.setVisibility(AndroidUtils.hasConnection(this) ? View.GONE : View.VISIBLE);
    }

    /**
     * Re-evaluates the offline banner on each connectivity change while registered between
     * onResume and onPause.
     */
    private BroadcastReceiver connectionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateInternetUi();
        }
    };

    private void replaceFragments(Fragment fragment) {
        replaceFragments(fragment, null);
    }

    private void replaceFragments(Fragment fragment, String backstackTag) {
        // A null name with the inclusive flag pops every back stack entry, so the fragment
        // committed next becomes the root screen.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The tag passed here is the fragment tag, not a back stack name. onBackPressed finds the
        // "evsanex" and "kiosk" screens through it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentsContainer, fragment, backstackTag)
                .commit();
    }

    private void addFragment(Fragment fragment) {
        // Replaces the current screen but records the change on the back stack, so Back or
        // closeFragments restores the previous screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentsContainer, fragment)
                .addToBackStack(null)
                .commit();
    }

    private boolean hasBackStack() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

}
