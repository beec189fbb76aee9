// Stands in for Branch's link service, which is not reachable here: a Robolectric shadow of
// Branch.initSession, registered in src/test/resources/robolectric.properties. The short links
// that BranchUniversalObject.generateShortUrl makes (ShadowBranchUniversalObject) are kept here
// with their object's parameters for as long as the process runs. A session opened with such a
// link as its data answers with that object's parameters; with another link, or none, it answers
// with no parameters.
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(Branch.class)
public class ShadowBranch {

    /** The links made so far, each with the parameters of the object it was made for. */
    static final Map<String, JSONObject> LINKS = new HashMap<>();

    @Implementation
    protected boolean initSession(Branch.BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = data == null ? null : LINKS.get(data.toString());
        // A link that was never made gives an empty object here. Branch itself answers even then
        // with keys such as +clicked_branch_link and +is_first_session.
        new Handler(Looper.getMainLooper()).post(() -> callback.onInitFinished(params != null ? params : new JSONObject(), null));
        return true;
    }
}
