/*
 * Static helpers that turn a link, an e-mail or a share request into an Intent and pass it to
 * startActivity. startActivity starts the intent only when an activity is found for it and
 * otherwise shows a toast. The share helpers percent-encode their argument into a fixed share URL
 * and go through openLink.
 */
package com.evsanex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.evsanex.R;

/**
 * Opens links, an e-mail draft and the share pages of social networks in other apps. When no app
 * can handle the intent a toast is shown instead.
 */
public class ShareUtils {

    private static final String FACEBOOK_SHARE_URL = "https://www.facebook.com/sharer/sharer.php?u=";
    private static final String VK_SHARE_URL = "https://vk.com/share.php?url=";
    private static final String TWITTER_SHARE_URL = "https://twitter.com/intent/tweet?text=";

    public static void openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(context, intent);
    }

    /**
     * Opens an e-mail draft without a recipient; a null body leaves the text empty.
     */
    public static void openEmail(Context context, String subject, String body) {
        // Uri.encode escapes the subject, so spaces and ampersands cannot break the query: "A & B"
        // becomes "A%20%26%20B".
        String mailto = "mailto:?subject=" + Uri.encode(subject);
        if (body != null) {
            mailto += "&body=" + Uri.encode(body);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
        // The subject and body are also put in extras, for mail apps that read those instead of
        // the mailto query.
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        startActivity(context, intent);
    }

    public static void openFacebook(Context context, String url) {
        // The shared URL is encoded as one query value, so its own ? and & characters stay inside
        // that parameter.
        openLink(context, FACEBOOK_SHARE_URL + Uri.encode(url));
    }

    public static void openVk(Context context, String url) {
        openLink(context, VK_SHARE_URL + Uri.encode(url));
    }

    public static void openTwitter(Context context, String text) {
        openLink(context, TWITTER_SHARE_URL + Uri.encode(text));
    }

    private static void startActivity(Context context, Intent intent) {
        if (AndroidUtils.activityForIntentExist(intent)) {
            // A context that is not an activity can only start one in a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {
            Toast.makeText(context, R.string.hl_share_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private ShareUtils() {
    }
}
