/*
 * Declares one callback that runs a search by type, key word and reset flag.
 */
package com.evsanex.fragments.library;

public interface SearchInterface {

    void doSearch(SearchType searchType, String keyWord, boolean isFullReset);
}
