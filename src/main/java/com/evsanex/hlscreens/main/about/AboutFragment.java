/*
 * Shows an about screen whose links and buttons open the site, this app's store page, an email
 * draft and three social shares, all through ShareUtils. onViewCreated wires every clickable view
 * to this fragment, and onClick picks the action by view id. Instances come from the nested
 * Builder via newInstance.
 */
package com.evsanex.hlscreens.main.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.utils.ShareUtils;

public class AboutFragment extends ToolbarFragment implements View.OnClickListener {

    private static final String LOG_TAG = "AboutFragment";

    public static AboutFragment newInstance() {
        return new AboutFragment.Builder().withBack().build();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true consumes every touch that reaches the root view, so touches on empty
        // areas do not pass through to views lying behind this screen.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.siteLogo).setOnClickListener(this);
        findViewById(R.id.siteLink).setOnClickListener(this);
        findViewById(R.id.like).setOnClickListener(this);
        findViewById(R.id.mail).setOnClickListener(this);
        findViewById(R.id.fbButton).setOnClickListener(this);
        findViewById(R.id.vkButton).setOnClickListener(this);
        findViewById(R.id.twitterButton).setOnClickListener(this);
        setTitle(getString(R.string.hl_about));
    }

    @Override
    public void onClick(View v) {
        // The logo and the text link share one case, so both open the same site address.
        switch (v.getId()) {
            case R.id.siteLink:
            case R.id.siteLogo:
                ShareUtils.openLink(getActivity(), getString(R.string.hl_about_site));
                break;
            case R.id.like:
                openLike();
                break;
            case R.id.mail:
                ShareUtils.openEmail(getContext(), getString(R.string.hl_email_subject), null);
                break;
            case R.id.fbButton:
                ShareUtils.openFacebook(getActivity(), getString(R.string.hl_share_text));
                break;
            case R.id.vkButton:
                ShareUtils.openVk(getActivity(), getString(R.string.hl_share_text));
                break;
            case R.id.twitterButton:
                ShareUtils.openTwitter(getActivity(), getString(R.string.hl_share_text));
                break;

        }
    }

    public void openLike() {
        String appPackageName = getContext().getPackageName(); // getPackageName() from Context or Activity object
        ShareUtils.openLink(getActivity(), "market://details?id=" + appPackageName);
    }

    /**
     * Supplies the concrete fragment that the base builder configures; newInstance goes through it
     * rather than calling the constructor.
     */
    public static final class Builder extends ToolbarFragment.Builder<AboutFragment> {
        @Override
        protected AboutFragment createFragment() {
            return new AboutFragment();
        }
    }
}
