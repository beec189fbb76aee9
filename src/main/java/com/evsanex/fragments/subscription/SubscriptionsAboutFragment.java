/*
 * Shows an explanatory screen for subscriptions. onViewCreated reads the current subscription list
 * from the application's purchase manager, adds one formatted text row per subscription, wires two
 * link buttons and sets the toolbar title. The list is read once per view creation, so the prices
 * reflect the state at that moment.
 */
package com.evsanex.fragments.subscription;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.user.Subscription;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.utils.ShareUtils;

public class SubscriptionsAboutFragment extends ToolbarFragment {

  public static SubscriptionsAboutFragment newInstance() {
    return (SubscriptionsAboutFragment) new Builder().withBack().build();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_subscriptions_about, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    SubscriptionManager subscriptionManager = ((HLApplication) getActivity().getApplication())
        .getPurchaseManager()
        .getSubscriptionManager();

    ViewGroup subscriptionsContainer = (ViewGroup) findViewById(R.id.subscriptionsContainer);
    // Drops whatever the layout itself places in the container, so only the generated rows remain.
    subscriptionsContainer.removeAllViews();
    LayoutInflater inflater = LayoutInflater.from(getContext());
    for (Subscription subscription : subscriptionManager.getSubscriptions()) {
      TextView about = (TextView) inflater.inflate(R.layout.list_item_subscription_about, subscriptionsContainer, false);
      long priceInMicros = subscription.getPriceMicros();
      String currencyCode = subscription.getCurrency();
      String price = currencyCode + " " + String.format("%.2f", priceInMicros / 1e6);
      // The description is parsed as HTML with a {0} slot. For 4,990,000 micros the slot becomes
      // the currency code followed by a bold 4.99, and String.format uses the default locale, so
      // the separator may be a comma.
      about.setText(Html.fromHtml(subscription.getBigDesc().replace("{0}", "<b>" + price + "</b>")));
      subscriptionsContainer.addView(about);
    }

    findViewById(R.id.termsLink).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both links pass a URL from string resources to ShareUtils.openLink with the hosting
        // activity.
        ShareUtils.openLink(getActivity(), getString(R.string.sub_about_terms_link));
      }
    });

    findViewById(R.id.contractLink).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ShareUtils.openLink(getActivity(), getString(R.string.sub_about_contract_link));
      }
    });

    setTitle(getString(R.string.sub_about_screen_title));
  }

  /**
   * Supplies the concrete fragment to the shared ToolbarFragment builder; newInstance adds a back
   * button through withBack.
   */
  public static class Builder extends ToolbarFragment.Builder<SubscriptionsAboutFragment> {
    @Override
    protected SubscriptionsAboutFragment createFragment() {
      return new SubscriptionsAboutFragment();
    }
  }
}
