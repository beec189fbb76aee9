/*
 * Static helpers over Android system services: device and package identity, the default locale,
 * network availability, whether an intent has a handler, and building clickable text.
 * changeConfiguration forces a fixed screen density on devices whose manufacturer-and-model string
 * appears in a list. It remembers the first density it replaced in a static field, so a later call
 * can put it back.
 */
package com.evsanex.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;

import com.evsanex.HLApplication;
import com.evsanex.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AndroidUtils {
    /**
     * Compared against getDeviceType, which joins Build.MANUFACTURER and Build.MODEL with one
     * space.
     */
    private static final String SONY_XPERIA = "Sony D2502";

    private static final List<String> HACK_DEVICES = Arrays.asList(SONY_XPERIA);
    private static final int densityHack = DisplayMetrics.DENSITY_XHIGH;

    /**
     * -1 means no density has been saved yet. Only the first enabling call sets it, and nothing
     * resets it, so later enabling calls keep that first value.
     */
    private static int originalDensity = -1;

    /**
     * User builds its temporary user name from this value.
     */
    public static String getAndroidDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns an empty string after printing the stack trace when the package manager cannot find
     * this package.
     */
    public static String getPackageVersion(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getCurrentLanguageId() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCurrentCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * language only gates the call: null returns at once, and any other value is not read again.
     * On a listed device, enable=true saves the current density once and sets both the metrics and
     * the configuration to DENSITY_XHIGH. enable=false restores the saved density only if one was
     * saved. On other devices, updateConfiguration still runs, with unchanged values.
     */
    public static void changeConfiguration(String language, boolean enable) {
        if (language == null) {
            return;
        }

        Resources res = HLApplication.get().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        if (needDensityHack() && enable) {
            if (originalDensity == -1) {
                originalDensity = dm.densityDpi;
            }
            dm.densityDpi = densityHack;
            conf.densityDpi = densityHack;
        } else if (needDensityHack() && !enable && originalDensity != -1) {
            dm.densityDpi = originalDensity;
            conf.densityDpi = originalDensity;
        }
        res.updateConfiguration(conf, dm);
    }

    private static boolean needDensityHack() {
        String deviceType = getDeviceType();
        return HACK_DEVICES.contains(deviceType);
    }

    /**
     * Checks Wi-Fi and then mobile networks using getNetworkInfo(type). A network counts only if
     * it is both available and connected, and other network types are never checked.
     */
    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isAvailable() && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isAvailable() && mobileNetwork.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Returns true when at least one activity matches with MATCH_DEFAULT_ONLY, the flag that
     * limits matches to activities able to take the intent through startActivity.
     */
    public static boolean activityForIntentExist(Intent intent) {
        PackageManager packageManager = HLApplication.get().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static String getDeviceType() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }


    /**
     * Names A and B give "A  •  B ", where each name is colored and clickable and the separators
     * stay plain. Each URLSpan has an empty URL and overrides onClick, so a click hands that
     * item's LinkInfo to linkProcessor instead of opening a link. The TextView needs a movement
     * method such as LinkMovementMethod for clicks to reach it.
     */
    public static Spannable createLinkefiedString(final Context context, final List<LinkInfo> items, final TextViewLinkProcessor linkProcessor) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < items.size(); i++) {
            final LinkInfo linkInfo = items.get(i);
            if (i != 0) {
                sb.append("  •  ");
            }

            int start = sb.length();
            sb.append(linkInfo.name);
            int end = sb.length();

            URLSpan urlSpan = new URLSpan("") {
                @Override
                public void onClick(View widget) {
                    linkProcessor.onClick(linkInfo);
                }
            };

            sb.setSpan(urlSpan, start, end, 0);
            sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.book_screen_genres_values_text_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The trailing space is added only when there is at least one item, so an empty list
        // yields an empty Spannable.
        if (items.size() > 0) {
            sb.append(" ");
        }
        return sb;
    }

    public interface TextViewLinkProcessor {
        void onClick(LinkInfo linkInfo);
    }

    /**
     * createLinkefiedString shows only name and passes the whole object, value included, to the
     * click callback.
     */
    public static class LinkInfo {

        public final String name;
        public final String value;

        public LinkInfo(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
