/*
 * Sets up the process-wide services when the app starts. It initializes ads when a resource flag
 * enables them, then push notifications, Branch, the saved user, a Volley request queue with an
 * image loader, purchase and download helpers, the Facebook SDK and an analytics tracker. Last, it
 * starts the audio player service. The instance stores itself in a static field so other classes
 * can reach it, along with its main-thread handler and managers, through get(). A lazily built
 * Picasso and the tracker are exposed statically. Tapping a push notification opens
 * LibraryActivity with the notification's optional custom URL.
 */
package com.evsanex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.evsanex.activities.LibraryActivity;
import com.evsanex.audiobook.AudioPlayerService;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.user.PurchaseManager;
import com.evsanex.user.User;
import com.evsanex.utils.CachedImageRequest;
import com.evsanex.utils.LruBitmapCache;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

public class HLApplication extends MultiDexApplication {

    public static final String LOG_TAG = HLApplication.class.getSimpleName();

    public static final int SCHEMA_VERSION = 7;

    private static HLApplication instance;
    private Handler handler;
    private static Picasso picasso;
    private CallbackManager callbackManager;
    private PurchaseManager purchaseManager;


    private DownloadServiceHelper downloadServiceHelper;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        if (getResources().getBoolean(R.bool.ads_enabled)) {
            MobileAds.initialize(this, getString(R.string.admob_key));
        }

        // OneSignal Initialization
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));
        OneSignal.setNotificationOpenedHandler(new NotificationHandler());


        Branch.getAutoInstance(this);


        // Everything in onCreate after this line, and classes such as AppRestoreManager and
        // CacheManager that fetch their preferences through get(), depend on this assignment.
        instance = this;
        // Created on the main thread inside onCreate, so it binds to the main looper and postOnUi
        // runs its runnables on the UI thread.
        handler = new Handler();

        User.get().restoreFromPrefs();

        // The disk cache is sized at five times LruBitmapCache's computed size, and the in-memory
        // bitmap cache below uses twice that size.
        DiskBasedCache diskBasedCache = new DiskBasedCache(getCacheDir(), LruBitmapCache.getCacheSize(this) * 5);
        BasicNetwork basicNetwork = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(diskBasedCache, basicNetwork);
        // A RequestQueue built by hand does not process requests until it is started.
        queue.start();

        callbackManager = CallbackManager.Factory.create();

        purchaseManager = new PurchaseManager(this);
        purchaseManager.setup();

        downloadServiceHelper = new DownloadServiceHelper(this);

        ImageLoader imageLoader = new ImageLoader(queue, new LruBitmapCache(LruBitmapCache.getCacheSize(this) * 2)) {

            @Override
            protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                                       ImageView.ScaleType scaleType, final String cacheKey) {
                //here we add our caching stuff
                return new CachedImageRequest(requestUrl,
                        response -> {
                            // A null response is routed to the error callback, so the loader never
                            // reports success without a bitmap.
                            if (response == null) {
                                onGetImageError(cacheKey, new VolleyError("Unrecognized error. Response is null"));
                            } else {
                                onGetImageSuccess(cacheKey, response);
                            }
                        }, maxWidth, maxHeight,
                        scaleType, Bitmap.Config.RGB_565, error -> onGetImageError(cacheKey, error));
            }
        };

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        initializeGa();

        Intent intent = new Intent(this, AudioPlayerService.class);
        // From Android O on, an app in the background may not start a plain service, so
        // startForegroundService is used. The platform then requires the service to call
        // startForeground shortly afterward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void initializeGa() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // The tracker stays null until this runs from onCreate, so getTracker returns null before
        // then.
        tracker = analytics.newTracker(getString(R.string.tracking_id));
    }

    public void postOnUi(Runnable runnable) {
        handler.post(runnable);
    }

    public static Picasso picasso() {
        // Built on the first call using the static instance, so the application must already be
        // created. The OkHttp downloader gets a disk cache of 1024 * 1024 * 100 bytes, which is
        // 100 MB.
        if (picasso == null) {
            picasso = new Picasso.Builder(instance)
                    .downloader(new OkHttp3Downloader(instance, 1024 * 1024 * 100))
                    .build();
        }

        return picasso;
    }

    public static Tracker getTracker(){
        return tracker;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public DownloadServiceHelper getDownloadServiceHelper() {
        return downloadServiceHelper;
    }

    public static HLApplication get() {
        return instance;
    }

    // This fires when a notification is opened by tapping on it.
    private class NotificationHandler implements OneSignal.OSNotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            OSNotification notification = result.getNotification();
            Log.i("OSNotification", "result.notification.toJSONObject(): " + result.getNotification().toJSONObject());

            // url stays null when there is no additional data, or when the "customURL" key is
            // missing, in which case getString throws and the exception is only printed.
            String url = null;
            JSONObject data = notification.getAdditionalData();
            if (data != null) {
                try {
                    url = data.getString("customURL");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent(getApplicationContext(), LibraryActivity.class);
            // NEW_TASK is required because the start comes from the application context rather
            // than an activity. REORDER_TO_FRONT brings an existing LibraryActivity forward
            // instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The extra may be null, so LibraryActivity receives "notification" even when no URL
            // was sent.
            intent.putExtra("notification", url);
            getApplicationContext().startActivity(intent);
        }
    }

}
