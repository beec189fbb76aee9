/*
 * Builds and fills one row of the subscription list. newInstance picks a layout by whether the
 * subscription has a trial, inflates it and calls update right away. onFinishInflate caches the
 * child text views, so update works only on an inflated view, which newInstance ensures. update
 * then writes either the two trial lines or the title and price lines, matching the layout chosen
 * for the same hasTrial flag.
 */
package com.evsanex.fragments.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.user.Subscription;

public class SubscriptionView extends LinearLayout {

  /**
   * The cast holds only if the chosen layout's root element is a SubscriptionView. Inflating with
   * attachToRoot false borrows root's layout params but leaves adding the view to the caller.
   */
  public static SubscriptionView newInstance(Context context, ViewGroup root, Subscription subscription) {
    int layout;
    if (subscription.hasTrial()) {
      layout = R.layout.list_item_subscription_with_trial;
    } else {
      layout = R.layout.list_item_subscription;
    }
    SubscriptionView view = (SubscriptionView) LayoutInflater.from(context)
        .inflate(layout, root, false);
    view.update(subscription);
    return view;
  }

  private TextView title;
  private TextView price;
  private TextView pricePerMonth;
  private TextView trialFirst;
  private TextView trialSecond;

  public SubscriptionView(Context context) {
    super(context);
  }

  public SubscriptionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // An id missing from the inflated layout leaves its field null, so each branch of update
    // touches only the fields of its own layout kind.
    title = (TextView) findViewById(R.id.subscriptionTitle);
    price = (TextView) findViewById(R.id.subscriptionPrice);
    pricePerMonth = (TextView) findViewById(R.id.perMonthPrice);
    trialFirst = (TextView) findViewById(R.id.trialDescFirst);
    trialSecond = (TextView) findViewById(R.id.trialDescSecond);
  }

  public void update(Subscription subscription) {
    long priceInMicros = subscription.getPriceMicros();
    // Integer division in micros, then scaled to units and rounded to two places: 11,990,000
    // micros over 12 months gives 999,166, shown as "1.00".
    long priceInMicrosPerMonth = priceInMicros / subscription.getMonths();
    String currencyCode = subscription.getCurrency();
    if (currencyCode == null) {
      // Without a currency the views keep whatever text they already had.
      return;
    }
    String pricePerMonth = currencyCode + " " + String.format("%.2f", priceInMicrosPerMonth / 1e6);
    if (subscription.hasTrial()) {
      String trialFirstDesc = getContext().getString(R.string.subscription_trial_description_first)
          .replace("{0}", String.valueOf(subscription.getTrialPeriod()));
      String trialSecondDesc = getContext().getString(R.string.subscription_trial_description_second)
          .replace("{0}", pricePerMonth);
      trialFirst.setText(trialFirstDesc);
      trialSecond.setText(trialSecondDesc);
    } else {
      title.setText(subscription.getTitle());
      String price = currencyCode + " " + String.format("%.2f", priceInMicros / 1e6);
      this.pricePerMonth.setText(pricePerMonth);
      this.price.setText(price + " " + subscription.getPriceExplanation());
    }
  }
}
