// Stands in for Facebook's Graph API, which is not reachable here: a Robolectric shadow of
// GraphRequest.executeAsync, registered in src/test/resources/robolectric.properties. "me" asked
// with the stand-in user's token (see login/ShadowLoginClient) answers with that user's profile,
// read from profile.properties beside this class; any other request answers with an error.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

@Implements(GraphRequest.class)
public class ShadowGraphRequest {

    /** The stand-in user's profile: id, name, email. */
    public static final Properties USER = new Properties();

    static {
        try (InputStream in = ShadowGraphRequest.class.getResourceAsStream("profile.properties")) {
            USER.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Can't read profile.properties", e);
        }
    }

    @RealObject
    private GraphRequest request;

    /** The access token the sign-in screen gives for the stand-in user. */
    public static String token() {
        return "token-" + USER.getProperty("id");
    }

    @Implementation
    protected GraphRequestAsyncTask executeAsync() {
        AccessToken token = request.getAccessToken();
        JSONObject me = new JSONObject(USER);
        GraphResponse response = "me".equals(request.getGraphPath()) && token != null && token().equals(token.getToken())
                ? new GraphResponse(request, null, me.toString(), me)
                : new GraphResponse(request, null, new FacebookRequestError(400, "OAuthException", "not available here"));
        new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(response));
        // Returns null where the real executeAsync returns the task it started, so a caller
        // keeping the task to wait on or cancel gets null.
        return null;
    }
}
