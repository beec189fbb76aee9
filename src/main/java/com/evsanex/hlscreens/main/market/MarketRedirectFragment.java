/*
 * Full-screen fragment shown in place of purchases. The static factory builds it through its
 * Builder with withBack, and onCreateView inflates the layout. onViewCreated then stops touches
 * from passing through, wires the store link and sets the title.
 */
package com.evsanex.hlscreens.main.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.BuildConfig;
import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.utils.ShareUtils;

/**
 * Screen telling the user that purchases are not available in this build, with a link to the
 * app's store listing.
 */
public class MarketRedirectFragment extends ToolbarFragment {

    public static MarketRedirectFragment newInstance() {
        // The Builder's createFragment supplies the new instance, and the inherited withBack and
        // build options are applied to it.
        return new MarketRedirectFragment.Builder().withBack().build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_market_redirect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consuming every touch keeps taps from falling through to views beneath this fragment
        // when it is stacked over another.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.marketLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a market details URI for this app's own package id. ShareUtils starts a
                // matching app, or shows a toast instead when none is found.
                ShareUtils.openLink(getActivity(), "market://details?id=" + BuildConfig.APPLICATION_ID);
            }
        });
        setTitle(getString(R.string.market_redirect_title));
    }

    public static final class Builder extends ToolbarFragment.Builder<MarketRedirectFragment> {
        @Override
        protected MarketRedirectFragment createFragment() {
            return new MarketRedirectFragment();
        }
    }
}
