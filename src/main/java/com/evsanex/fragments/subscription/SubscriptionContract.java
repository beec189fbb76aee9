/*
 * Groups the three interfaces of the subscription screen. The view shows subscriptions, the about
 * screen and the purchase dialog, and the presenter receives lifecycle, click and dialog events.
 * The model reads owned and buyable subscriptions, starts purchases, and exposes purchase state
 * changes as an observable.
 */
package com.evsanex.fragments.subscription;

import com.evsanex.user.Subscription;

import java.util.List;

import rx.Observable;

public final class SubscriptionContract {

    public interface View {

        void showSubscriptions(List<Subscription> subscriptions);

        void openSubscriptionsAboutScreen();

        void navigateBack();

        void showPurchaseSucceedDialog();
    }

    public interface Presenter {

        void onResume();

        void onPause();

        void subscriptionClicked(Subscription subscription);

        void onAboutClicked();

        void dialogOkClicked();
    }

    public interface Model {

        Subscription getOwnedSubscription();

        List<Subscription> getAvailableForBuySubscriptions();

        void buySubscription(Subscription subscription);

        Observable<Boolean> subscriptionsStateChangeObservable();
    }
}
