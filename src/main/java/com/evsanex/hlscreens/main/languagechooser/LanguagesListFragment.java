/*
 * Popup screen that fetches the available languages, shows them through LanguagesDataSource and
 * reports the user's choice. onCreate registers the result listener for REQUEST_ID, and
 * runRequestIfNeeded starts the fetch only while no list is cached. The success handler stores the
 * list, marks the last stored language and fills the data source. The fetched list is saved in the
 * instance state and restored from it, so recreating the fragment doesn't refetch. The callback
 * comes from the parent fragment or, when there is none, from the host activity.
 */
package com.evsanex.hlscreens.main.languagechooser;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.BaseLibraryFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.hlscreens.main.PopupFragmentsCallback;

public class LanguagesListFragment extends BaseLibraryFragment {

    public static String TAG = "LanguagesListFragment";
    private static final int REQUEST_ID = 1;

    private LanguagesDataSource languagesDataSource;
    private LanguagesList languagesList;
    private Callback callback;

    public interface Callback extends PopupFragmentsCallback {

        void onLanguageSelected(Language lang);

        void onLanguagesLoaded(LanguagesList languages);

    }

    /**
     * The choice's ISO code is handed to LanguageManager before the callback runs.
     */
    private final LanguageViewHolder.Callback languageClickListener =
            new LanguageViewHolder.Callback() {
                @Override
                public void onLangClick(final Language lang) {
                    LanguageManager.get().storeLastSelectedLang(lang.getIsoCode());
                    callback.onLanguageSelected(lang);
                }
            };

    private RetainableResultReceiver.Listener<LanguagesList> languagesListListener =
            new RetainableResultReceiver.Listener<LanguagesList>() {
                @Override
                public void onSuccess(@Nullable Bundle requestExtras, @NonNull LanguagesList resultData) {
                    languagesList = resultData;
                    // The last selection is set before the items are added, so rows are first
                    // bound with it already known; checkProgress then sees languagesList non-null.
                    languagesDataSource.setLastSelected(languagesList.getLang(
                            LanguageManager.get().getLastStoredLang()));
                    languagesDataSource.addItems(resultData.getLanguages());
                    checkProgress();
                    callback.onLanguagesLoaded(resultData);
                }

                @Override
                public void onError(@Nullable Bundle requestExtras, String message) {
                    // On failure languagesList stays null, so a later runRequestIfNeeded call can
                    // start the request again.
                    checkProgress();
                }
            };

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        //noinspection ConstantConditions
        callback = (Callback) getParentFragment();
        if (callback == null) {
            callback = (Callback) getActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerListener(REQUEST_ID, LanguagesList.class, languagesListListener);
    }

    public static LanguagesListFragment newInstance() {
        return new Builder().withBack().build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_langs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consumes touches reaching the root so they don't fall through to views behind the popup.
        getView().setOnTouchListener((v, event) -> true);

        setTitle(getString(R.string.hl_lang));
    }

    @Override
    protected void onHeaderButtonClicked(boolean isLeft) {
        // The left header button closes the popup through the callback; the other button keeps the
        // base behaviour.
        if (isLeft) {
            callback.closePopup();
        } else {
            super.onHeaderButtonClicked(isLeft);
        }
    }

    @Override
    protected void restoreState(Bundle state) {
        super.restoreState(state);
        // Relies on languagesDataSource already existing from configureDataSources; a missing
        // "list" key leaves the list null, so runRequestIfNeeded will fetch it.
        languagesList = state.getParcelable("list");
        if (languagesList != null) {
            languagesDataSource.setLastSelected(languagesList.getLang(
                    LanguageManager.get().getLastStoredLang()));
            languagesDataSource.addItems(languagesList.getLanguages());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (languagesList != null) {
            outState.putParcelable("list", languagesList);
        }
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        adapter.setColumns(1);
        languagesDataSource = new LanguagesDataSource(getContext());
        languagesDataSource.setLanguageClickListener(languageClickListener);
        adapter.addDataSource(languagesDataSource);
    }

    @Override
    protected void runRequestIfNeeded() {
        // Together the checks prevent a second request while one is running and a refetch once a
        // list is held or restored.
        if (!isProcessing(REQUEST_ID) && languagesList == null) {
            runRequest(REQUEST_ID, LanguagesList.class, HLRequestBuilder.getLanguagesIntent(getContext()));
            checkProgress();
        }
    }

    @Override
    protected void checkProgress() {
        boolean isProcessing = isProcessing(REQUEST_ID);
        // The first flag is true only while loading with nothing yet to show; the second follows
        // whether the request is running at all.
        setProgress(isProcessing && languagesList == null, isProcessing);
    }

    //============================================================================================
    // Builder
    //============================================================================================
    public static class Builder extends ToolbarFragment.Builder<LanguagesListFragment> {

        @Override
        protected LanguagesListFragment createFragment() {
            return new LanguagesListFragment();
        }
    }
}
