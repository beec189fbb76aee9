/*
 * Lists the search categories. Each pairs with a lowercase parameter name from getParamName, while
 * SearchFragment stores the constant's enum name.
 */
package com.evsanex.fragments.library;

public enum SearchType {
    All("all"),
    Title("title"),
    Subtitle("subtitle"),
    Author("author"),
    Category("category"),
    RightHolder("rightholder"),
    Tag("tag");

    private final String paramName;

    SearchType(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }
}
