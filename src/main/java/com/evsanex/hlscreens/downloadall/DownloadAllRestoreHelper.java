/*
 * Re-runs the pre-cache part of "download all" for each category that DownloadAllDb lists as
 * downloaded but not yet restored, provided a network connection is present. It starts one
 * pre-cache-only run per such category through DownloadAllHelper. A single listener strikes each
 * category off a waiting list as its run finishes, and the last one clears the in-progress flag
 * and unregisters the listener.
 */
package com.evsanex.hlscreens.downloadall;

import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadAllRestoreHelper
{

    //@formatter:off
    private static String TAG = "RestoreHelper";

    private static final DownloadAllRestoreHelper instance = new DownloadAllRestoreHelper();
    /**
     * Categories of the current restore that have not finished yet; replaced by a new list each
     * time a restore starts.
     */
    private List<CategoryWrapper> waitingForRestore = new ArrayList<>();
    private boolean restoreInProgress;

    public static DownloadAllRestoreHelper get()
    {
        return instance;
    }


    public void restoreIfNeeded()
    {
        // Only one restore runs at a time. A call made during a restore, without a connection, or
        // with nothing to restore returns without doing anything.
        if (restoreInProgress) return;
        if (!AndroidUtils.hasConnection(HLApplication.get())) return;

        List<CategoryWrapper> downloadedCategories = DownloadAllHelper.get().getDownloadAllDb().getDownloadedCategories();
        List<CategoryWrapper> needRestore = new ArrayList<>();
        for (CategoryWrapper downloadedCategory :  downloadedCategories)
        {
            if(!downloadedCategory.isRestored())
            {
                needRestore.add(downloadedCategory);
            }
        }

        if (needRestore.isEmpty()) return;

        restoreInProgress = true;
        waitingForRestore = needRestore;

        // One listener for the whole batch, added before any run starts so no finish event is
        // missed.
        DownloadAllHelper.get().addListener(new RestoreListener());
        for (CategoryWrapper info : waitingForRestore)
        {
            // true means pre-cache only: author and book pages are fetched and the category is
            // marked done without downloading files.
            DownloadAllHelper.get().download(HLApplication.get(),
                    info.getCategoryId(),
                    info.getSectionId(),
                    info.getLang(),
                    true);
        }
    }

    private class RestoreListener implements DownloadAllHelper.DownloadAllListener
    {
        @Override
        public void onAuthorsPreCacheProgress(DownloadAllHelper.CategoryWrapper category, int done, int total)
        {
            Log.d(TAG, "onAuthorsPreCacheProgress: " + done + " / " + total);
        }

        @Override
        public void onBooksPreCacheProgress(DownloadAllHelper.CategoryWrapper category, int done, int total)
        {
            Log.d(TAG, "onBooksPreCacheProgress: " + done + " / " + total);
        }

        @Override
        public void onDownloadProgress(DownloadAllHelper.CategoryWrapper category, int done, int total)
        {

        }

        @Override
        public void onFinished(DownloadAllHelper.CategoryWrapper category)
        {
            // Every finished run is reported here, not only restore runs. A finish counts only if
            // it matches a waiting entry on category, section and language, ignoring case.
            CategoryWrapper foundInWaitingList = null;
            for (CategoryWrapper waiting : waitingForRestore)
            {
                if (waiting.getCategoryId().equalsIgnoreCase(category.category)
                        && waiting.getLang().equalsIgnoreCase(category.lang)
                        && waiting.getSectionId().equalsIgnoreCase(category.section))
                {
                    foundInWaitingList = waiting;
                    break;
                }
            }

            if (foundInWaitingList != null)
            {
                waitingForRestore.remove(foundInWaitingList);
                // Once the last waiting category finishes, a later restoreIfNeeded call may start
                // a new restore.
                if (waitingForRestore.isEmpty())
                {
                    restoreInProgress = false;
                    DownloadAllHelper.get().removeListener(this);
                }
            }

        }
    }
}
