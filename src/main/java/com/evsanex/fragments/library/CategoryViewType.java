/*
 * Flags that decide which sections a category screen shows: the subcategory list, the book list
 * with its sort header, and the category title.
 */
package com.evsanex.fragments.library;

/**
 * Defines what should be viewed on categories screen
 */
public enum CategoryViewType {
    /**
     * Categories shows only subcategories, Books shows the title and books without subcategories,
     * and Both shows all three.
     */
    Categories(true, false, false),
    Books(false, true, true),
    Both(true, true, true);

    private final boolean subCategories;
    private final boolean books;
    private final boolean categoryTitle;

    CategoryViewType(boolean subCategories, boolean books, boolean categoryTitle) {
        this.subCategories = subCategories;
        this.books = books;
        this.categoryTitle = categoryTitle;
    }

    public boolean viewSubCategories() {
        return subCategories;
    }

    public boolean viewBooks() {
        return books;
    }

    public boolean viewCategoryTitle() {
        return categoryTitle;
    }

}
