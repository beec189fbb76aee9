/*
 * Account screen where a user registers or logs in with an email and password or through Facebook,
 * logs out, asks for a password restore and sees their subscription state. Click handlers fill the
 * pending identity fields and start a request under one of four request codes. The listeners
 * registered for those codes in onCreate commit that identity to User through storeLogin when the
 * server reports success. checkUiState alone decides which frames are visible, and every handler
 * calls it after changing state. The pending identity survives recreation through the saved
 * instance state, and a headless FacebookRequestFragment is found again by its tag.
 */
package com.evsanex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.CredentialsManager;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.login.AuthResponse;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.user.User;
import com.evsanex.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Arrays;

/**
 * The host activity must implement Callback, and onAttach enforces that.
 */
public class AccountFragment extends ToolbarFragment {
    /**
     * Bundle keys for the pending identity: onSaveInstanceState writes them and onCreate reads
     * them back; PICTURE plays the same role.
     */
    private static final String DISPLAY_NAME = "displayName";
    private static final String IDENTITY_TYPE = "identityType";
    private static final String IDENTITY_VALUE = "identityValue";
    /**
     * Each request code is passed to runRequest and to isProcessing, and selects the listener
     * registered for it in onCreate. PASS_RESTORE_REQUEST is absent from the progress check in
     * checkUiState, so a restore request never shows the overlay.
     */
    private static final int LOGIN_REQUEST = 2;
    public static final String LOG_TAG = "AccountFragment";
    private static final int NEW_LOGIN_REQUEST = 4;
    private static final int PASS_RESTORE_REQUEST = 3;
    public static final String PICTURE = "picture";
    private static final int REGISTRATION_REQUEST = 1;
    /**
     * Compared with AuthResponse.getResult() ignoring case; any other non-empty result counts as
     * failure.
     */
    private static final String SUCCESS = "success";
    /**
     * Host activity, cast in onAttach; used only to open the subscriptions screen.
     */
    private Callback callback;
    private String displayName;
    private EditText displayNameTextView;
    private EditText emailEditText;
    private View facebookContainer;
    private ImageView facebookIcon;
    private TextView facebookName;
    private FacebookRequestFragment facebookRequestFragment;
    /**
     * Pending identity for the request in flight. The click handlers or the Facebook callback set
     * it before a request starts, and it reaches User.onLogin only once a response reports
     * success; the type is "username" or "facebook_id".
     */
    private String identityType;
    private String identityValue;
    private View loggedInFrame;
    private View loggedOutFrame;
    private View loginText;
    private View makeSubscription;
    private EditText passwordEditText;
    /**
     * Set only on the Facebook path.
     */
    private String picture;
    private Target pictureTarget;
    private View progressFrame;
    private View simpleLoginContainer;
    private View subscriptionLabel;
    private SubscriptionManager subscriptionManager;
    private TextView subscriptionValue;
    /**
     * Shared User; checkUiState reads its login state and identity type to choose the visible
     * frames.
     */
    private User user = User.get();

    public interface Callback {
        void openSubscriptionsScreen();
    }

    public static AccountFragment newInstance() {
        return new Builder().withMenu().build();
    }

    public static class Builder extends ToolbarFragment.Builder<AccountFragment> {
        @Override
        protected AccountFragment createFragment() {
            return new AccountFragment();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = (Activity) context;
        try {
            this.callback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AccountFragmentListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.loggedInFrame.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();
        if (bundle != null) {
            this.identityType = bundle.getString(IDENTITY_TYPE);
            this.identityValue = bundle.getString(IDENTITY_VALUE);
            this.displayName = bundle.getString(DISPLAY_NAME);
            this.picture = bundle.getString(PICTURE);
        }
        // Pairs each request code with the listener that receives its AuthResponse.
        registerListener(REGISTRATION_REQUEST, AuthResponse.class, this.registrationResponseListener);
        registerListener(LOGIN_REQUEST, AuthResponse.class, this.loginResponseListener);
        registerListener(PASS_RESTORE_REQUEST, AuthResponse.class, this.passRestoreResponseListener);
        registerListener(NEW_LOGIN_REQUEST, AuthResponse.class, this.newLoginResponseListener);
        this.facebookRequestFragment = (FacebookRequestFragment) getFragmentManager().findFragmentByTag(FacebookRequestFragment.class.getSimpleName());
        if (this.facebookRequestFragment != null) {
            this.facebookRequestFragment.setCallback(this.facebookFragmentCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_account, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Swallow touches so they don't reach views underneath
        findViewById(R.id.settingsBackground).setOnTouchListener((touchedView, motionEvent) -> true);
        View closeButton = findViewById(R.id.settingsCloseBtn);
        if (closeButton != null) {
            closeButton.setOnClickListener(this.closeClickListener);
        }
        this.loggedInFrame = findViewById(R.id.loggedInFrame);
        this.loggedOutFrame = findViewById(R.id.loggedOutFrame);
        this.progressFrame = findViewById(R.id.progressFrame);
        this.emailEditText = (EditText) findViewById(R.id.emailEditText);
        this.displayNameTextView = (EditText) findViewById(R.id.displayUserName);
        this.passwordEditText = (EditText) findViewById(R.id.passwordText);
        View forgotPasswordLink = findViewById(R.id.forgotPasswordLink);
        this.loginText = findViewById(R.id.loginScreenText);
        forgotPasswordLink.setOnClickListener(this.forgotPasswordLinkOnClickListener);
        this.subscriptionLabel = findViewById(R.id.subscriptionLabel);
        this.subscriptionValue = (TextView) findViewById(R.id.subscriptionValue);
        this.makeSubscription = findViewById(R.id.makeSubscription);
        this.facebookContainer = findViewById(R.id.facebookContainer);
        this.simpleLoginContainer = findViewById(R.id.simpleLoginContainer);
        this.facebookName = (TextView) findViewById(R.id.facebookName);
        this.facebookIcon = (ImageView) findViewById(R.id.facebookIcon);
        findViewById(R.id.registrationButton).setOnClickListener(this.registrationOnClickListener);
        findViewById(R.id.loginButton).setOnClickListener(this.loginOnClickListener);
        findViewById(R.id.logoutButton).setOnClickListener(this.logoutOnClickListener);
        // The subscribe button hands off to the host through Callback.
        this.makeSubscription.setOnClickListener(clickedView -> this.callback.openSubscriptionsScreen());
        LoginButton loginButton = (LoginButton) view.findViewById(R.id.viaFacebookButton);
        // Requests only the email permission. setFragment routes the login result through this
        // fragment's onActivityResult, and the callback manager registered here is the one
        // onActivityResult forwards to.
        loginButton.setReadPermissions(Arrays.asList("email"));
        loginButton.setFragment(this);
        loginButton.registerCallback(HLApplication.get().getCallbackManager(), this.facebookCallback);
        // Consumes touches on the progress overlay so the controls behind it can't be used while a
        // request runs.
        this.progressFrame.setOnTouchListener((touchedView, motionEvent) -> true);
        setTitle(getString(R.string.account));
    }

    @Override
    public void onResume() {
        super.onResume();
        checkUiState();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.identityType != null) {
            bundle.putString(IDENTITY_TYPE, this.identityType);
            bundle.putString(IDENTITY_VALUE, this.identityValue);
            bundle.putString(DISPLAY_NAME, this.displayName);
            bundle.putString(PICTURE, this.picture);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        HLApplication.get().getCallbackManager().onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Chooses one of three states. The progress overlay is forced visible while a registration,
     * login or retried login is running, or while the Facebook fragment reports processing.
     * Otherwise the overlay hides and the logged-in or logged-out frame shows according to
     * user.isLoggedIn(). The logged-in branch then sets the subscription rows and shows either the
     * Facebook or the email container, depending on identity type.
     */
    private void checkUiState() {
        if (isProcessing(REGISTRATION_REQUEST) || isProcessing(LOGIN_REQUEST) || isProcessing(NEW_LOGIN_REQUEST)) {
            this.progressFrame.setVisibility(View.VISIBLE);
            return;
        }
        if (this.facebookRequestFragment == null || !this.facebookRequestFragment.isProcessing()) {
            this.progressFrame.setVisibility(View.GONE);
            int loggedInVisibility = View.GONE;
            // Exactly one frame is visible: when logged in, loggedInFrame is VISIBLE and
            // loggedOutFrame GONE; when logged out, the reverse. The login text and divider follow
            // the logged-out frame.
            int loggedOutVisibility = !this.user.isLoggedIn() ? View.VISIBLE : View.GONE;
            if (this.user.isLoggedIn()) {
                loggedInVisibility = View.VISIBLE;
            }
            this.loggedOutFrame.setVisibility(loggedOutVisibility);
            this.loggedInFrame.setVisibility(loggedInVisibility);
            this.loginText.setVisibility(loggedOutVisibility);
            findViewById(R.id.loginScreenDivider).setVisibility(loggedOutVisibility);
            if (this.user.isLoggedIn()) {
                this.displayNameTextView.setText(this.user.getDisplayName());
                // If subscriptions are enabled and one is owned, the label and the owned title
                // show. If enabled but none is owned, the subscribe button shows instead. If
                // disabled, all three are hidden. For example, enabled=true and owned=false hides
                // the label and value and shows makeSubscription.
                boolean subscriptionsEnabled = this.subscriptionManager.subscriptionsEnabled();
                boolean hasSubscription = this.subscriptionManager.hasSubscription();
                this.subscriptionLabel.setVisibility(subscriptionsEnabled & hasSubscription ? View.VISIBLE : View.GONE);
                this.subscriptionValue.setVisibility(subscriptionsEnabled & hasSubscription ? View.VISIBLE : View.GONE);
                this.makeSubscription.setVisibility(subscriptionsEnabled & !hasSubscription ? View.VISIBLE : View.GONE);
                if (subscriptionsEnabled & hasSubscription) {
                    this.subscriptionValue.setText(this.subscriptionManager.getOwnedSubscription().getTitle());
                }
                // An identity type equal to "facebook_id" in any letter case shows the Facebook
                // name and picture; every other type shows the email container.
                if ("facebook_id".equalsIgnoreCase(this.user.getIdentityType())) {
                    this.facebookContainer.setVisibility(View.VISIBLE);
                    this.simpleLoginContainer.setVisibility(View.GONE);
                    this.facebookName.setText(this.user.getDisplayName());
                    if (this.user.getPicture() != null) {
                        // Loads the picture asynchronously and draws it as a circle on
                        // facebookIcon once it is decoded; while loading or on failure the icon
                        // stays unchanged.
                        Target target = new Target() {
                            @Override
                            public void onPrepareLoad(Drawable drawable) {
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable drawable) {
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                RoundedBitmapDrawable roundPicture = RoundedBitmapDrawableFactory.create(facebookIcon.getResources(), bitmap);
                                roundPicture.setCircular(true);
                                facebookIcon.setImageDrawable(roundPicture);
                            }
                        };
                        // Picasso holds a target weakly, so the field keeps it until the picture arrives.
                        this.pictureTarget = target;
                        Picasso.get().load(this.user.getPicture()).into(target);
                        return;
                    }
                    // Without a picture, the icon keeps its current drawable.
                    return;
                }
                this.facebookContainer.setVisibility(View.GONE);
                this.simpleLoginContainer.setVisibility(View.VISIBLE);
            }
        } else {
            this.progressFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the screen by popping the back stack at once.
     */
    private View.OnClickListener closeClickListener = view -> getFragmentManager().popBackStackImmediate();

    /**
     * Shows a dialog with one text field. Send starts PASS_RESTORE_REQUEST with the typed text as
     * entered, without the non-empty check that validateCredentials applies; Cancel only dismisses
     * the dialog.
     */
    private final View.OnClickListener forgotPasswordLinkOnClickListener = view -> {
        EditText editText = new EditText(getActivity());
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(getString(R.string.user_pass_restore_title));
        dialog.setMessage(getString(R.string.user_pass_restore_message));
        dialog.setView(editText);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.user_pass_restore_send), (dialogInterface, which) ->
                runRequest(PASS_RESTORE_REQUEST, AuthResponse.class, RequestBuilder.getPasswordRestoreIntent(getActivity(), editText.getText().toString())));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.user_pass_restore_cancel), (dialogInterface, which) -> {
        });
        dialog.show();
    };

    private View.OnClickListener loginOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The first attempt hashes the password with Utils.oldMd5; if the server answers with
            // an error, loginResponseListener retries with Utils.md5 under NEW_LOGIN_REQUEST. The
            // pending identity is set before the request so storeLogin can commit it. checkUiState
            // runs straight after, so the overlay can appear while LOGIN_REQUEST is processing.
            if (validateCredentials()) {
                String email = emailEditText.getText().toString();
                String oldMd5 = Utils.oldMd5(passwordEditText.getText().toString());
                identityType = "username";
                identityValue = email;
                displayName = email;
                runRequest(LOGIN_REQUEST, AuthResponse.class, RequestBuilder.getLoginIntent(getActivity(), new CredentialsManager.DefaultCredentialsManager(user.getTempUserName(), email, oldMd5)));
                checkUiState();
                hideKeyboard();
            }
        }
    };
    private View.OnClickListener registrationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Registration hashes with Utils.md5 directly, the same hash the login retry uses.
            if (validateCredentials()) {
                String email = emailEditText.getText().toString();
                String md5 = Utils.md5(passwordEditText.getText().toString());
                identityType = "username";
                identityValue = email;
                displayName = email;
                runRequest(REGISTRATION_REQUEST, AuthResponse.class, RequestBuilder.getRegistrationIntent(getActivity(), new CredentialsManager.DefaultCredentialsManager(user.getTempUserName(), email, md5)));
                checkUiState();
                hideKeyboard();
            }
        }
    };
    /**
     * Clears the app's user and the Facebook session, then redraws; no server request is made.
     */
    private View.OnClickListener logoutOnClickListener = view -> {
        this.user.onLogout();
        LoginManager.getInstance().logOut();
        checkUiState();
    };

    private final RetainableResultReceiver.Listener<AuthResponse> registrationResponseListener = new RetainableResultReceiver.Listener<AuthResponse>() {
        @Override
        public void onSuccess(Bundle bundle, AuthResponse authResponse) {
            String result = authResponse.getResult();
            if (!TextUtils.isEmpty(result) && SUCCESS.equalsIgnoreCase(result)) {
                storeLogin();
            } else if (!TextUtils.isEmpty(authResponse.getError())) {
                showError(authResponse.getError());
            }
            checkUiState();
        }

        @Override
        public void onError(Bundle bundle, String message) {
            baseErrorHandler(message);
            // The progress shown while the request ran goes, so the form can be used again.
            checkUiState();
        }
    };
    private final RetainableResultReceiver.Listener<AuthResponse> loginResponseListener = new RetainableResultReceiver.Listener<AuthResponse>() {
        @Override
        public void onSuccess(Bundle bundle, AuthResponse authResponse) {
            String result = authResponse.getResult();
            if (!TextUtils.isEmpty(result) && SUCCESS.equalsIgnoreCase(result)) {
                storeLogin();
            } else if (!TextUtils.isEmpty(authResponse.getError())) {
                // Retry the login with the new password hash
                String email = emailEditText.getText().toString();
                String md5 = Utils.md5(passwordEditText.getText().toString());
                identityType = "username";
                identityValue = email;
                displayName = email;
                // The retry reads both fields again, so it sends whatever text they hold now.
                // newLoginResponseListener handles its outcome, including any error message.
                runRequest(NEW_LOGIN_REQUEST, AuthResponse.class, RequestBuilder.getLoginIntent(getActivity(), new CredentialsManager.DefaultCredentialsManager(user.getTempUserName(), email, md5)));
            }
            checkUiState();
        }

        @Override
        public void onError(Bundle bundle, String message) {
            baseErrorHandler(message);
            // The progress shown while the request ran goes, so the form can be used again.
            checkUiState();
        }
    };
    private final RetainableResultReceiver.Listener<AuthResponse> newLoginResponseListener = new RetainableResultReceiver.Listener<AuthResponse>() {
        // Final step of a login: unlike the first attempt, an error here is shown to the user
        // instead of retried.
        @Override
        public void onSuccess(Bundle bundle, AuthResponse authResponse) {
            String result = authResponse.getResult();
            if (!TextUtils.isEmpty(result) && SUCCESS.equalsIgnoreCase(result)) {
                storeLogin();
            } else if (!TextUtils.isEmpty(authResponse.getError())) {
                showError(authResponse.getError());
            }
            checkUiState();
        }

        @Override
        public void onError(Bundle bundle, String message) {
            baseErrorHandler(message);
            // The progress shown while the request ran goes, so the form can be used again.
            checkUiState();
        }
    };
    /**
     * A restore response never changes the login state, so neither storeLogin nor checkUiState
     * runs. A toast appears only when the result is not "success" and an error text is present;
     * the response is always logged.
     */
    private final RetainableResultReceiver.Listener<AuthResponse> passRestoreResponseListener = new RetainableResultReceiver.Listener<AuthResponse>() {
        @Override
        public void onSuccess(Bundle bundle, AuthResponse authResponse) {
            String result = authResponse.getResult();
            if ((TextUtils.isEmpty(result) || !SUCCESS.equalsIgnoreCase(result)) && !TextUtils.isEmpty(authResponse.getError())) {
                Toast.makeText(getActivity(), authResponse.getError(), Toast.LENGTH_SHORT).show();
            }
            Log.d(AccountFragment.LOG_TAG, "pass restore response: " + authResponse.toString());
        }

        @Override
        public void onError(Bundle bundle, String message) {
            baseErrorHandler(message);
        }
    };
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(AccountFragment.LOG_TAG, "facebookCallback success");
            facebookRequestFragment = new FacebookRequestFragment();
            facebookRequestFragment.setCallback(facebookFragmentCallback);
            getFragmentManager().beginTransaction().add(facebookRequestFragment, FacebookRequestFragment.class.getSimpleName()).commit();
            checkUiState();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException facebookException) {
            Log.d(AccountFragment.LOG_TAG, "Facebook Callback Exception: " + facebookException.getMessage());
            System.out.println("Facebook Callback Exception: " + facebookException.getMessage());
        }
    };
    private FacebookRequestFragment.Callback facebookFragmentCallback = new FacebookRequestFragment.Callback() {
        @Override
        public void onCompleted(String id, String email, String name, String pic) {
            displayName = name;
            picture = pic;
            identityType = "facebook_id";
            identityValue = id;
            runRequest(REGISTRATION_REQUEST, AuthResponse.class, RequestBuilder.getRegistrationIntent(getActivity(), new CredentialsManager.FacebookCredentialsManager(user.getTempUserName(), identityValue, email)));
            checkUiState();
        }
    };

    /**
     * Checks only that both fields are non-empty; for example, a one-character email and password
     * pass.
     */
    private boolean validateCredentials() {
        return this.emailEditText.getText().length() > 0 && this.passwordEditText.getText().length() > 0;
    }

    private void showError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Commits the pending identity to User; it is called only from the success branches of the
     * three auth listeners.
     */
    private void storeLogin() {
        this.user.onLogin(this.identityType, this.identityValue, this.displayName, this.picture);
    }

    /**
     * Hides the keyboard and clears focus from both fields.
     */
    private void hideKeyboard() {
        FragmentActivity activity = getActivity();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.emailEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        this.emailEditText.clearFocus();
        this.passwordEditText.clearFocus();
    }
}
