/*
 * Serves the subscription screen's data from the subscription manager and starts purchases through
 * the purchase manager, using the held activity. A status listener registered at construction
 * turns purchase results into a Boolean stream: true for a purchase, false for a failure.
 */
package com.evsanex.fragments.subscription;

import android.app.Activity;

import com.evsanex.user.PurchaseManager;
import com.evsanex.user.Subscription;
import com.evsanex.user.SubscriptionManager;

import java.util.List;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class SubscriptionModel implements SubscriptionContract.Model {

    private final SubscriptionManager subscriptionManager;
    private final PurchaseManager purchaseManager;
    private final Activity activity;

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so a result that arrived
     * before subscribing is still delivered.
     */
    private BehaviorSubject<Boolean> stateChangeSubject = BehaviorSubject.create();

    public SubscriptionModel(Activity activity, PurchaseManager purchaseManager) {
        this.activity = activity;
        this.purchaseManager = purchaseManager;
        this.subscriptionManager = purchaseManager.getSubscriptionManager();

        PurchaseManager.SimpleStatusListener listener = new PurchaseManager.SimpleStatusListener() {
            @Override
            public void subscriptionPurchased(Subscription subscription) {
                stateChangeSubject.onNext(true);
            }

            @Override
            public void subscriptionFailed(Subscription subscription) {
                stateChangeSubject.onNext(false);
            }
        };
        // Registered in the constructor, before any caller can subscribe, so the subject receives
        // results from the moment the model exists.
        purchaseManager.addListener(listener);
    }

    @Override
    public Subscription getOwnedSubscription() {
        return subscriptionManager.getOwnedSubscription();
    }

    @Override
    public List<Subscription> getAvailableForBuySubscriptions() {
        return subscriptionManager.getAvailableForBuySubscriptions();
    }

    @Override
    public void buySubscription(Subscription subscription) {
        purchaseManager.purchaseSubscription(activity, subscription);
    }

    @Override
    public Observable<Boolean> subscriptionsStateChangeObservable() {
        return stateChangeSubject;
    }
}
