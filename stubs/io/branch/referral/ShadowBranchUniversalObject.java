// Stands in for the link-making part of Branch's link service: a Robolectric shadow of
// BranchUniversalObject.generateShortUrl, registered in src/test/resources/robolectric.properties.
// It makes a new short link for the object, keeps it with the object's parameters (its JSON form)
// for the sessions ShadowBranch opens, and hands it to the callback.
package io.branch.referral;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.LinkProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BranchUniversalObject.class)
public class ShadowBranchUniversalObject {

    private static final String LINK_BASE = "https://links.example/";

    @RealObject
    private BranchUniversalObject object;

    @Implementation
    protected void generateShortUrl(Context context, LinkProperties properties, Branch.BranchLinkCreateListener callback) {
        // The context and link properties are ignored here. Branch sends the properties to its
        // service, which builds the link from them.
        String url = LINK_BASE + (ShadowBranch.LINKS.size() + 1);
        ShadowBranch.LINKS.put(url, object.convertToJson());
        new Handler(Looper.getMainLooper()).post(() -> callback.onLinkCreate(url, null));
    }
}
