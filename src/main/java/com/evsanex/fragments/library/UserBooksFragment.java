/*
 * Shows the user's books. Owned books load page by page through the base class. A second section
 * shows subscription books, whose stored info is read off the main thread, when the user has a
 * subscription with at least one such book. onCreate decides that once, and configureDataSources
 * uses the result to place section headers and the subscription data source around the base
 * sources. checkUi runs after loads, errors and progress changes. It shows a header only for a
 * non-empty section and switches between the content view and the empty view. The instance is
 * retained across configuration changes, so the subscription list and the cached loading
 * observable survive them.
 */
package com.evsanex.fragments.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.BooksDataSource;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.fragments.library.adapter.UserBooksSectionDataSource;
import com.evsanex.user.SubscriptionBook;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.user.User;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UserBooksFragment extends BaseBooksFragment {
    private BooksDataSource subscriptionBooksDataSource;
    private UserBooksSectionDataSource headerSubscription;
    private UserBooksSectionDataSource headerOwnedBooks;
    private View mainContent;
    private View emptyView;
    private View goToMain;
    private SubscriptionManager subscriptionManager;
    private boolean hasSubscriptionBooks;
    private List<SubscriptionBook> subscriptionBooks;
    private Subscription bookInfoLoadingSubscription;
    private Observable<List<FullBookInfo>> subscriptionBooksObservable;

    @Override
    protected Intent getBooksIntent(int page) {
        return RequestBuilder.getUserBooksIntent(getActivity(), User.get(), page);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With the instance retained, onCreate runs once per instance, so hasSubscriptionBooks is
        // not recomputed when the screen is recreated.
        setRetainInstance(true);
        subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();
        subscriptionBooks = subscriptionManager.subscriptionBooks();
        // Needs both an active subscription and a non-empty list. An empty list with a
        // subscription still hides the whole section.
        hasSubscriptionBooks = subscriptionManager.hasSubscription() && !subscriptionBooks.isEmpty();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_books, container, false);
    }

    public static UserBooksFragment newInstance() {
        return new Builder().withMenu().build();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set before super.onViewCreated, so checkUi finds these views if the overrides below call
        // it during the base setup.
        mainContent = findViewById(R.id.booksContent);
        emptyView = findViewById(R.id.emptyContent);
        goToMain = findViewById(R.id.goToMainPage);
        goToMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                libraryCallback.goToMainPage();
            }
        });
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.my_books));
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        // All three are created even when they are not added, because checkUi always reads the
        // subscription item count and sets both headers' visibility.
        headerOwnedBooks = new UserBooksSectionDataSource(getContext(), getString(R.string.owned_books_title));
        subscriptionBooksDataSource = new BooksDataSource(getContext(), bookClickListener);
        headerSubscription = new UserBooksSectionDataSource(getContext(), getString(R.string.subscription_books_title));

        if (hasSubscriptionBooks) {
            adapter.addDataSource(headerOwnedBooks);
        }
        super.configureDataSources(adapter);
        if (hasSubscriptionBooks) {
            adapter.addDataSource(headerSubscription);
            adapter.addDataSource(subscriptionBooksDataSource);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasSubscriptionBooks) {
            // Subscribing on every resume is cheap after the first run, since the cached
            // observable replays its result (or its error) without reloading.
            bookInfoLoadingSubscription = loadSubscriptionBooksInfo().subscribe(new Action1<List<FullBookInfo>>() {
                @Override
                public void call(final List<FullBookInfo> fullBookInfos) {
                    // Cleared before adding because the cached result is delivered again on every
                    // resume, and appending would duplicate it.
                    subscriptionBooksDataSource.clear();
                    subscriptionBooksDataSource.addItems(fullBookInfos);
                    checkUi(false);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // A book whose stored info cannot be read leaves the section out.
                    checkUi(false);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the callbacks from touching views while paused. The cached observable keeps its
        // result for the next resume.
        if (bookInfoLoadingSubscription != null) {
            bookInfoLoadingSubscription.unsubscribe();
            bookInfoLoadingSubscription = null;
        }
    }

    @Override
    protected void setProgress(boolean initialProgress, boolean progressBottomItem) {
        super.setProgress(initialProgress, progressBottomItem);
        // Either kind of progress forces the content view visible, and the end of progress
        // re-evaluates which view to show.
        checkUi(initialProgress || progressBottomItem);
    }

    @Override
    protected void onBooksReceived() {
        super.onBooksReceived();
        // Skips checkUi when results arrive before onViewCreated has looked up the views.
        if (mainContent != null) {
            checkUi(false);
        }
    }

    @Override
    protected void baseErrorHandler(String error) {
        super.baseErrorHandler(error);
        checkUi(false);
    }

    private Observable<List<FullBookInfo>> loadSubscriptionBooksInfo() {
        // Built once per instance. defer reads the ids from subscriptionBooks at the first
        // subscription on the main thread. map loads each book's info on the io scheduler in id
        // order, and the list is delivered on the main thread. For example, three subscription
        // books give one list of three entries. cache shares that single run with every later
        // subscriber.
        if (subscriptionBooksObservable == null) {
            subscriptionBooksObservable = Observable.defer(new Func0<Observable<List<Integer>>>() {
                @Override
                public Observable<List<Integer>> call() {
                    List<Integer> ids = new ArrayList<Integer>();
                    for (SubscriptionBook userBook : subscriptionBooks) {
                        ids.add(userBook.getId());
                    }
                    return Observable.just(ids);
                }
            }).subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(Schedulers.io())
                    .map(new Func1<List<Integer>, List<FullBookInfo>>() {
                        @Override
                        public List<FullBookInfo> call(List<Integer> ids) {
                            List<FullBookInfo> books = new ArrayList<FullBookInfo>();
                            for (Integer id : ids) {
                                FullBookInfo userBook = subscriptionManager.loadSubscriptionBookInfo(id);
                                books.add(userBook);
                            }
                            return books;
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .cache();
        }
        return subscriptionBooksObservable;
    }

    /**
     * While loading, the content view is shown unconditionally. Otherwise, for example, two owned
     * books and no subscription items show the owned header, hide the subscription header and hide
     * the empty view. No books of either kind shows only the empty view.
     */
    private void checkUi(boolean loading) {
        if (loading) {
            mainContent.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            boolean hasSubscriptions = subscriptionBooksDataSource.getItemCount() > 0;
            // booksList comes from the base class; a null list or a null book list counts as no
            // owned books.
            boolean hasOwnedBooks = booksList != null && booksList.getBooks() != null && !booksList.getBooks().isEmpty();
            boolean hasAnyBook = hasSubscriptions || hasOwnedBooks;
            headerOwnedBooks.setVisible(hasOwnedBooks);
            headerSubscription.setVisible(hasSubscriptions);
            if (!hasAnyBook) {
                emptyView.setVisibility(View.VISIBLE);
                mainContent.setVisibility(View.GONE);
            } else {
                mainContent.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds no arguments of its own and only supplies a new fragment to the toolbar builder.
     */
    private static class Builder extends ToolbarFragment.Builder<UserBooksFragment> {
        @Override
        protected UserBooksFragment createFragment() {
            return new UserBooksFragment();
        }
    }
}
