/*
 * Hosts the list of purchasable subscriptions as the view half of a presenter pair. onCreate
 * builds the model and presenter once, and onResume and onPause hand the lifecycle to the
 * presenter. The presenter calls back into showSubscriptions, showPurchaseSucceedDialog,
 * navigateBack and openSubscriptionsAboutScreen. Clicks on rows, the about button and the success
 * dialog's OK are all forwarded to the presenter rather than handled here.
 */
package com.evsanex.fragments.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.user.Subscription;

import java.util.List;

public class SubscriptionsFragment extends ToolbarFragment implements SubscriptionContract.View, PurchaseSucceedDialog.Listener {

  public static SubscriptionsFragment newInstance() {
    return (SubscriptionsFragment) new Builder().withBack().build();
  }

  private SubscriptionContract.Presenter presenter;
  private ViewGroup subscriptionsContainer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance keeps the same presenter and model across configuration changes, because
    // onCreate is not called again for it.
    setRetainInstance(true);

    SubscriptionContract.Model model = new SubscriptionModel(getActivity(),
        ((HLApplication) getActivity().getApplication()).getPurchaseManager());
    this.presenter = new SubscriptionsPresenter(this, model);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_subscriptions, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Consume touches so they don't reach views underneath
    getView().setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
      }
    });

    // Cached for showSubscriptions, which the presenter may call on every state change while the
    // fragment is resumed.
    subscriptionsContainer = (ViewGroup) findViewById(R.id.subscriptionsContainer);

    findViewById(R.id.aboutSubscriptions).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        presenter.onAboutClicked();
      }
    });

    setTitle(getString(R.string.subscription_title));
  }

  @Override
  public void onResume() {
    super.onResume();
    presenter.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    presenter.onPause();
  }

  @Override
  public void showSubscriptions(List<Subscription> subscriptions) {
    // Each call rebuilds the whole list, so repeated updates never duplicate rows.
    subscriptionsContainer.removeAllViews();
    // Declared final so that each click listener captures its own subscription.
    for (final Subscription subscription : subscriptions) {
      SubscriptionView view = SubscriptionView.newInstance(getContext(), subscriptionsContainer, subscription);
      subscriptionsContainer.addView(view);
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          presenter.subscriptionClicked(subscription);
        }
      });
    }
  }

  @Override
  public void showPurchaseSucceedDialog() {
    // The fragment is passed as the dialog's Listener; its okClicked forwards to the presenter,
    // which navigates back.
    PurchaseSucceedDialog.newInstance(this).show(getFragmentManager(), "dialog");
  }

  @Override
  public void okClicked() {
    presenter.dialogOkClicked();
  }

  @Override
  public void navigateBack() {
    onHeaderButtonClicked(true);
  }

  @Override
  public void openSubscriptionsAboutScreen() {
    SubscriptionsAboutFragment fragment = SubscriptionsAboutFragment.newInstance();
    // Phones swap the main content container and push an unnamed back stack entry. Larger screens
    // put the about screen in the settings pane, and popping any earlier "subs_about_fragment"
    // entry inclusively first keeps repeated clicks from stacking copies.
    if (getResources().getBoolean(R.bool.is_phone)) {
      getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, fragment).addToBackStack(null).commit();
    } else {
      getFragmentManager().popBackStack("subs_about_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
      getFragmentManager().beginTransaction().replace(R.id.settingsFragmentContainer, fragment).addToBackStack("subs_about_fragment").commit();
    }
  }

  public static class Builder extends ToolbarFragment.Builder<SubscriptionsFragment> {
    @Override
    protected SubscriptionsFragment createFragment() {
      return new SubscriptionsFragment();
    }
  }
}
