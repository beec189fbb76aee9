/*
 * Adds sign-in credentials to a login or registration url. applyCreds always appends the temporary
 * user name first, then lets the subclass append its own fields. getBody supplies the form body,
 * if any, that RequestBuilder stores with the request.
 */
package com.evsanex.api;

import android.net.Uri;
import android.text.TextUtils;

public abstract class CredentialsManager {

    private final String tempUserName;

    protected CredentialsManager(String tempUserName) {
        this.tempUserName = tempUserName;
    }

    public void applyCreds(Uri.Builder builder) {
        builder.appendQueryParameter(Api.Network.User.TEMP_USER, tempUserName);
        applySpecificCreds(builder);
    }

    protected abstract void applySpecificCreds(Uri.Builder builder);

    /**
     * The form body of the request, sent by POST, or null when there is none.
     */
    public String getBody() {
        return null;
    }

    public static class DefaultCredentialsManager extends CredentialsManager {

        private final String email;
        private final String password;

        public DefaultCredentialsManager(String tempUserName, String email, String password) {
            super(tempUserName);
            this.email = email;
            this.password = password;
        }

        @Override
        public void applySpecificCreds(Uri.Builder builder) {
            builder.appendQueryParameter(Api.Network.User.EMAIL, email);
        }

        /**
         * The password goes in the body, not in the url, which servers and proxies log.
         */
        @Override
        public String getBody() {
            // Uri.encode percent-escapes reserved characters, so "a b&c" becomes "a%20b%26c" and
            // cannot split the form into extra fields.
            return Api.Network.User.PASSWORD + "=" + Uri.encode(password);
        }
    }


    /**
     * This class does not override getBody, so Facebook sign-in sends a null body.
     */
    public static class FacebookCredentialsManager extends CredentialsManager {

        private final String email;
        private final String facebookId;

        public FacebookCredentialsManager(String tempUserName, String facebookId, String email) {
            super(tempUserName);
            this.facebookId = facebookId;
            this.email = email;
        }

        @Override
        public void applySpecificCreds(Uri.Builder builder) {
            builder.appendQueryParameter(Api.Network.User.FACEBOOK_ID, facebookId);
            // TextUtils.isEmpty is true for both null and "", so a missing email adds no
            // parameter, while facebook_id is always appended.
            if (!TextUtils.isEmpty(email))
                builder.appendQueryParameter(Api.Network.User.EMAIL, email);
        }
    }
}
