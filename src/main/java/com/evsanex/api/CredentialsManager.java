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
            builder.appendQueryParameter(Api.Network.User.PASSWORD, password);
        }
    }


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
            if (!TextUtils.isEmpty(email))
                builder.appendQueryParameter(Api.Network.User.EMAIL, email);
        }
    }
}
