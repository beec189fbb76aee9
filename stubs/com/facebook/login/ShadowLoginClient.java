// Stands in for Facebook's sign-in screen (FacebookActivity's login), which cannot reach Facebook
// here: a Robolectric shadow of LoginClient.startOrContinueAuth, registered in
// src/test/resources/robolectric.properties. Asked to sign in, it answers at once with an access
// token for the stand-in user of ../profile.properties, with the permissions the app asked for;
// the screen then hands it back to the app as after a sign-in. Its profile: ../ShadowGraphRequest.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.ShadowGraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(LoginClient.class)
public class ShadowLoginClient {

    @RealObject
    private LoginClient client;

    @Implementation
    protected void startOrContinueAuth(LoginClient.Request request) {
        // Ends every request at once with a WEB_VIEW token; Facebook's tries its sign-in handlers
        // in turn and may be cancelled or refused.
        AccessToken token = new AccessToken(ShadowGraphRequest.token(), request.getApplicationId(),
                ShadowGraphRequest.USER.getProperty("id"), request.getPermissions(), null, null,
                AccessTokenSource.WEB_VIEW, null, null, null);
        client.complete(LoginClient.Result.createTokenResult(request, token));
    }
}
