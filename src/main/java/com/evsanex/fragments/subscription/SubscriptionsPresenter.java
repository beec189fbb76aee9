/*
 * Connects the subscription view to the model. While resumed it shows the purchasable
 * subscriptions and listens for state changes. It turns clicks into a purchase, navigation back or
 * the about screen.
 */
package com.evsanex.fragments.subscription;

import rx.Subscription;
import rx.functions.Action1;

public class SubscriptionsPresenter implements SubscriptionContract.Presenter {

  private final SubscriptionContract.View view;
  private final SubscriptionContract.Model model;

  /**
   * This is the Rx handle to the state-change stream. Because the Rx import takes the name
   * Subscription, the user-level type is written fully qualified in subscriptionClicked.
   */
  private Subscription stateChangeSubscription;

  public SubscriptionsPresenter(SubscriptionContract.View view,
                                SubscriptionContract.Model model) {
    this.view = view;
    this.model = model;
  }

  @Override
  public void onResume() {
    view.showSubscriptions(model.getAvailableForBuySubscriptions());
    // Every emission redraws the list; a value of true also opens the success dialog.
    stateChangeSubscription = model.subscriptionsStateChangeObservable().subscribe(new Action1<Boolean>() {
      @Override
      public void call(Boolean purchasedSucceed) {
        view.showSubscriptions(model.getAvailableForBuySubscriptions());
        if (purchasedSucceed) {
          view.showPurchaseSucceedDialog();
        }
      }
    });
  }

  @Override
  public void onPause() {
    // Null only if onPause runs before any onResume.
    if (stateChangeSubscription != null) {
      stateChangeSubscription.unsubscribe();
    }
  }

  @Override
  public void subscriptionClicked(com.evsanex.user.Subscription subscription) {
    model.buySubscription(subscription);
  }

  @Override
  public void dialogOkClicked() {
    view.navigateBack();
  }

  @Override
  public void onAboutClicked() {
    view.openSubscriptionsAboutScreen();
  }
}
