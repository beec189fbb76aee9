package com.evsanex.fragments.library;

import com.evsanex.api.model.CategoryInfo;
import com.evsanex.api.model.FullBookInfo;

/**
 * Generic callback for all main screens
 */
public interface LibraryFragmentCallback extends SearchInterface {

    /**
     * Open some secondary category
     */
    void openCategory(CategoryInfo category);

    /**
     * Open some secondary category but show parent category title
     */
    void openCategory(CategoryInfo category, String parentCategoryTitle);

    /**
     * Open book
     */
    void openBook(int bookId);

    /**
     * Open book with known book information.
     */
    void openBook(FullBookInfo bookInfo);

    /**
     * Open EvsaNex category
     */
    void openEvsaNexCategory(String categoryId, String lang);

    /**
     * Open language chooser dialog
     */
    void showLangChooser();

    /**
     * Show Home Library category screen
     */
    void showEvsaNex();

    /**
     * Show Market screen
     */
    void showMarketFragment();

    /**
     * Show search screen
     */
    void showSearch();

    /**
     * Go to main screen
     */
    void goToMainPage();

    /**
     * Just closing current popup window if needed
     */
    void closeCurrentScreen();

    /**
     * Opens a link given as a URL string.
     */
    void openExternalLink(String linkUrl);
}
