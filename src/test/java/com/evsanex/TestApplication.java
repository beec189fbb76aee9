/*
 * Makes the Picasso provider and the bound services ready before super.onCreate, so the app's own
 * start-up code finds both already in place.
 */
package com.evsanex;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/**
 * The app under Robolectric, with what Android sets up before Application.onCreate made ready first:
 * the manifest's content provider that the code relies on, and the services it binds to.
 */
public class TestApplication extends HLApplication {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Host.bindServices(this);
        super.onCreate();
    }
}
