/*
 * Fills a book details screen from a FullBookInfo and turns taps on it into Callback calls or
 * downloads. The constructor only looks up views under the given container. setup then binds the
 * cover, prices, labels, category and tag links, format buttons and the fragment module, clearing
 * and rebuilding the format buttons each time it runs. Fragment and format downloads go through
 * the shared DownloadServiceHelper, and the downloadListener field matches their progress, finish
 * and failure events back to buttons by module id. That listener is registered only between
 * onResume and onPause, so the host must forward both calls.
 */
package com.evsanex.fragments;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.BookFormat;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.download.ModulesProvider;
import com.evsanex.fragments.library.SearchType;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.view.BookFormatView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookFragmentDelegate implements View.OnClickListener
{
    public static final String LOG_TAG = "BookFragmentDelegate";

    /**
     * Supplies the book price and subscription state; purchase or subscription decides which buy
     * blocks are shown and whether format buttons react at all.
     */
    private final PurchaseManager purchaseManager;

    /**
     * Actions the host screen performs for the delegate; each one is triggered by a click here or
     * by a finished fragment download.
     */
    public interface Callback
    {
        void buy();

        void doSearch(SearchType type, String query);

        void readFragment(DownloadModule module);

        void readFragment(DownloadModule module, String format);

        void openCategory(String category);

        void readBook(File fileForOpen, String formatName);

        /**
         * Used instead of readBook for the Ash format, and receives the module's unpack folder
         * rather than a single file.
         */
        void openAshBook(File unpackFolder);

        void shareLink();

        void openSubscriptionsScreen();
    }

    private final View container;
    private final Context context;
    private final Callback callback;

    private final TextView discount;

    private final TextView title;
    private final TextView author;
    private final ViewGroup formatsContainer;
    private final TextView annotation;
    private final TextView volume;
    private final TextView publisher;
    private final TextView releaseDate;
    private final TextView series;

    private final TextView genre;
    private final ImageView markerView;
    private final View readFragment;
    private final ImageView icon;

    private FullBookInfo fullBookInfo;
    private final View subBlockMakeSubscription;
    private final TextView subBlockBuy;
    private final TextView fragmentBlockBuy;
    private final View fragmentBlockReadFragment;
    /**
     * One entry per button built by fillFormatsContainer, in format order; the download listener
     * searches it to route events by module id.
     */
    private final List<BookFormatView> bookFormatViews = new ArrayList<>();
    private DownloadServiceHelper downloadHelper = HLApplication.get().getDownloadServiceHelper();
    private final TextView tags;
    private final View logo;
    private final View shareLink;

    private final View buyPlusFragmentContainer;
    private final View buyPlusSubContainer;
    /**
     * Both fields are set by setup, so setup must run with a non-null book before the fragment
     * buttons are tapped.
     */
    private String fragmentFormat;
    private DownloadModule fragmentModule;

    /**
     * Only looks up views and services; nothing is bound until setup runs and nothing listens for
     * downloads until onResume. Each id must exist under v with the type of its field, or the
     * unchecked cast in findView fails at that assignment.
     */
    public BookFragmentDelegate(View v, Callback c)
    {
        purchaseManager = HLApplication.get().getPurchaseManager();
        purchaseManager.getSubscriptionManager();

        container = v;
        context = container.getContext();
        callback = c;

        icon = findView(R.id.bookIcon);
        discount = findView(R.id.discountLabel);
        title = findView(R.id.bookTitle);
        author = findView(R.id.author);
        readFragment = findView(R.id.readFragment);

        formatsContainer = findView(R.id.formatsContainer);
        annotation = findView(R.id.annotation);

        volume = findView(R.id.volume);

        publisher = findView(R.id.publisher);

        releaseDate = findView(R.id.releaseDate);

        series = findView(R.id.series);

        genre = findView(R.id.genre);

        markerView = findView(R.id.markerImageView);
        tags = findView(R.id.tags);

        logo = findView(R.id.headerLogo);
        shareLink = findView(R.id.shareLinkButton);

        buyPlusFragmentContainer = findView(R.id.buyPlusFragment);
        buyPlusSubContainer = findView(R.id.buyPlusSubscription);

        subBlockBuy = findView(R.id.subBlockBuy);
        subBlockMakeSubscription = findView(R.id.subBlockMakeSubscription);

        fragmentBlockBuy = findView(R.id.fragmentBlockBuy);
        fragmentBlockReadFragment = findView(R.id.fragmentBlockReadFragment);
    }

    public void setup(final FullBookInfo bookInfo)
    {
        // A null book returns early and leaves the views showing whatever the previous setup
        // bound.
        if (bookInfo == null)
            return;

        fullBookInfo = bookInfo;

        // Layout height of the cover view, used for the full-size request below.
        int height = icon.getLayoutParams().height;

        // Load a small icon first, then the full-size one shortly after
        String url = RequestBuilder
                .constructBookIconUrl(context, bookInfo, icon.getResources().getDimensionPixelOffset(R.dimen.list_item_book_icon_height));
        // First request at the list-item icon height, which is smaller and tends to arrive
        // quickly.
        HLApplication.picasso().load(url).into(icon);
        // After 200 ms a second request at the view's own height replaces the small image.
        icon.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                String url = RequestBuilder
                        .constructBookIconUrl(context, bookInfo, height);
                // noPlaceholder keeps the small image on screen until the larger one is ready,
                // instead of blanking the view.
                HLApplication.picasso().load(url).noPlaceholder().into(icon);
            }
        }, 200);

        final float discountValue = bookInfo.getDiscount();
        // Marker and discount start hidden so a purchased book shows neither, even if this view
        // showed them before.
        markerView.setVisibility(View.INVISIBLE);
        discount.setVisibility(View.INVISIBLE);
        if (!bookInfo.isPurchased())
        {
            markerView.setVisibility(View.VISIBLE);
            int resourceId = bookInfo.getBookMarkerDrawableId();
            // A resource id of zero means no marker image; the view keeps its current image.
            if (resourceId != 0)
                markerView.setImageResource(resourceId);
            if (bookInfo.getDiscount() > 0)
            {
                discount.setVisibility(View.VISIBLE);
                // Only a positive discount is shown; a discount of 25 gives the discount string
                // followed by "-25.0%", since the float is appended as is.
                discount.setText(context.getString(R.string.discount) + "-" + discountValue + "%");
            }
        }

        title.setText(bookInfo.getTitle());

        author.setText(bookInfo.getAuthor());

        readFragment.setOnClickListener(this);
        fragmentBlockReadFragment.setOnClickListener(this);

        subBlockBuy.setOnClickListener(this);
        fragmentBlockBuy.setOnClickListener(this);

        // A paid book gets the buy string, a space and the price; a free one gets only a space
        // before the price.
        String price = (fullBookInfo.isFree()
                ? ""
                : context.getString(R.string.buy))
                + " "
                + purchaseManager.getBookPrice(fullBookInfo);

        subBlockBuy.setText(price);
        fragmentBlockBuy.setText(price);

        boolean phone = context.getResources().getBoolean(R.bool.is_phone);
        boolean useSubscription = context.getResources().getBoolean(R.bool.subscriptions_enabled);
        int subVisibility = View.VISIBLE;
        // A purchased book or an active subscription hides the buy blocks and the fragment button.
        if (bookInfo.isPurchased() || purchaseManager.getSubscriptionManager().hasSubscription())
        {
            // Phones use GONE so the layout closes the gap; larger screens use INVISIBLE so the
            // space is kept.
            subVisibility = phone ? View.GONE : View.INVISIBLE;
        }

        // With subscriptions enabled the subscription block and the top fragment button are used;
        // otherwise the block holding buy and read-fragment takes their place.
        if (useSubscription)
        {
            buyPlusSubContainer.setVisibility(View.VISIBLE);
            buyPlusFragmentContainer.setVisibility(View.INVISIBLE);
            readFragment.setVisibility(View.VISIBLE);

            buyPlusSubContainer.setVisibility(subVisibility);
            readFragment.setVisibility(subVisibility);
        }
        else
        {
            buyPlusSubContainer.setVisibility(View.INVISIBLE);
            buyPlusFragmentContainer.setVisibility(View.VISIBLE);
            readFragment.setVisibility(View.GONE);

            buyPlusFragmentContainer.setVisibility(subVisibility);
        }

        author.setOnClickListener(this);

        fillFormatsContainer(bookInfo);

        annotation.setText(bookInfo.getAnnotation());

        // Volume arrives as a string; "3" shows "3", while zero, a negative number, text or null
        // all become 0 and hide the volume row.
        int volumeNumber;
        try
        {
            volumeNumber = Integer.parseInt(bookInfo.getVolume());
        } catch (Exception e)
        {
            volumeNumber = 0;
        }
        setLabel(volume, volumeNumber > 0 ? (volumeNumber + "") : "");

        setLabel(publisher, bookInfo.getRightHolderName());

        setLabel(releaseDate, bookInfo.getSalesStartAt());

        setLabel(series, bookInfo.getSubtitle());

        // With no fragment formats a plain text fragment is used and fragmentFormat is null.
        // onClick and onDownloadFinishedUI use that null to pick which readFragment overload to
        // call.
        List<BookFormat> formats = fullBookInfo.getFragmentFormats();
        if (formats.isEmpty())
        {
            fragmentFormat = null;
            fragmentModule = ModulesProvider.get().forFragmentTxt(context, bookInfo.getId());
        } else
        {
            // Only the first fragment format is used; its label string names both the format and
            // the module.
            fragmentFormat = context.getString(formats.get(0).labelResource());
            fragmentModule = ModulesProvider.get().forFragment(context, bookInfo.getId(), fragmentFormat);
        }

        // A LinkMovementMethod is needed for the clickable spans in the text to receive taps.
        genre.setMovementMethod(new LinkMovementMethod());
        Spannable spannable = AndroidUtils.createLinkefiedString(context, bookInfo.getCategoriesLinks(), new AndroidUtils.TextViewLinkProcessor()
        {
            @Override
            public void onClick(AndroidUtils.LinkInfo linkInfo)
            {
                Log.d(LOG_TAG, "onClick " + linkInfo.value + " " + linkInfo.name);
                // The link value, not its shown name, is the category passed on.
                callback.openCategory(linkInfo.value);
            }
        });
        genre.setText(spannable);

        tags.setMovementMethod(new LinkMovementMethod());
        Spannable spanTags = AndroidUtils.createLinkefiedString(context, bookInfo.getTagsLinks(), new AndroidUtils.TextViewLinkProcessor()
        {
            @Override
            public void onClick(AndroidUtils.LinkInfo linkInfo)
            {
                Log.d(LOG_TAG, "onClick " + linkInfo.value + " " + linkInfo.name);
                callback.doSearch(SearchType.Tag, linkInfo.value);
            }
        });
        // Tags go through setLabel so their row is hidden when there are none; genre uses setText
        // directly and its row stays visible.
        setLabel(tags, spanTags);

        boolean useSharing = context.getResources().getBoolean(R.bool.branch_sdk_enabled);
        // With sharing on the share button replaces the header logo; with it off the button is
        // removed and the logo shown.
        shareLink.setVisibility(useSharing ? View.VISIBLE : View.GONE);
        logo.setVisibility(!useSharing ? View.VISIBLE : View.INVISIBLE);
        shareLink.setOnClickListener(this);

        // The subscription block has its own listener rather than going through onClick.
        subBlockMakeSubscription.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callback.openSubscriptionsScreen();
            }
        });
    }

    /**
     * Pairs with onPause; progress, finish and failure updates reach this screen only while the
     * listener is registered.
     */
    public void onResume()
    {
        downloadHelper.addListener(downloadListener);
    }

    public void onPause()
    {
        downloadHelper.removeListener(downloadListener);
    }

    /**
     * Shows or hides the label's parent view, so each label must sit in its own row container; an
     * empty or null label hides that row.
     */
    private void setLabel(TextView labelView, CharSequence label)
    {
        if (TextUtils.isEmpty(label))
            ((View) labelView.getParent()).setVisibility(View.GONE);
        else
        {
            ((View) labelView.getParent()).setVisibility(View.VISIBLE);
            labelView.setText(label);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Both fragment buttons share one module. While a download runs they stay disabled, and
        // onDownloadFinishedUI enables them again and opens the fragment (onDownloadFailed only
        // enables them).
        if (v == readFragment || v == fragmentBlockReadFragment)
        {
            if (fragmentModule.isDownloaded())
            {
                if (fragmentFormat == null)
                {
                    callback.readFragment(fragmentModule);
                } else
                {
                    callback.readFragment(fragmentModule, fragmentFormat);
                }
            } else
            {
                // Taps during a running download are ignored so the same module is not queued
                // twice.
                if (!downloadHelper.isDownloading(fragmentModule))
                {
                    downloadHelper.addPriorityDownload(fragmentModule);
                    // Both buttons are disabled because they share the one fragment module.
                    readFragment.setEnabled(false);
                    fragmentBlockReadFragment.setEnabled(false);
                }
            }
        } else if (v == fragmentBlockBuy || v == subBlockBuy)
        {
            callback.buy();
        } else if (v == author)
        {
            // Searches by the author text as currently displayed.
            callback.doSearch(SearchType.Author, author.getText().toString());
        } else if (v == shareLink)
        {
            callback.shareLink();
        }
    }

    /**
     * Builds one BookFormatView per book format, each tied to its own download module, and records
     * it in bookFormatViews.
     */
    private void fillFormatsContainer(FullBookInfo bookInfo)
    {
        formatsContainer.removeAllViews();
        List<BookFormat> formats = bookInfo.getBookFormats();
        // The list is cleared with the container so listener events never reach buttons of a
        // previous book.
        bookFormatViews.clear();
        for (BookFormat format : formats)
        {
            BookFormatView formatView = BookFormatView.newInstance(context, formatsContainer);

            String formatName = context.getString(format.labelResource());

            DownloadModule module = ModulesProvider.get().forBook(context, bookInfo.getId(), format.name());

            // Only purchased or subscribed books get styled buttons: active style when the file is
            // already downloaded, plain style when it still needs downloading.
            if (bookInfo.isPurchased() || purchaseManager.getSubscriptionManager().hasSubscription())
            {
                if (!module.isDownloaded())
                {
                    formatView.setButtonDrawable(R.drawable.button_format_drawable);
                    formatView.setTextColor(R.color.hl_all_text_color);
                } else
                {
                    formatView.setButtonDrawable(R.drawable.button_format_active);
                    formatView.setTextColor(R.color.hl_search_button_selected_text_color);
                }
            }

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.book_screen_formats_right_margin);
            params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.book_screen_formats_margins);

            // The module must be set before the click listener is made, because the listener reads
            // it from the view.
            formatView.setDownloadModule(module);
            formatView.setFormatLabel(formatName);

            formatsContainer.addView(formatView, params);

            bookFormatViews.add(formatView);

            FormatViewClickListener formatViewClickListener = new FormatViewClickListener(formatView, format, formatName);
            formatView.setOnClickListener(formatViewClickListener);
        }
    }

    /**
     * Handles one format button: opens the downloaded file, or starts its download, but only when
     * the book is purchased or a subscription is active.
     */
    private class FormatViewClickListener implements View.OnClickListener
    {
        private final DownloadModule downloadModule;
        private final BookFormatView formatView;
        private final BookFormat format;
        private final String formatName;

        private FormatViewClickListener(BookFormatView formatView, BookFormat format, String formatName)
        {
            this.formatView = formatView;
            this.format = format;
            this.formatName = formatName;
            // Read once here, so later changes to the view's module are not seen by this listener.
            downloadModule = formatView.getDownloadModule();
        }

        @Override
        public void onClick(View v)
        {
            if (fullBookInfo.isPurchased() || purchaseManager.getSubscriptionManager().hasSubscription())
            {
                // Clicks while this module downloads are ignored.
                if (!downloadHelper.isDownloading(downloadModule))
                {
                    if (downloadModule.isDownloaded())
                    {
                        // Ash books open from their unpack folder, every other format from its
                        // single file with the format's label.
                        if (format == BookFormat.Ash)
                            callback.openAshBook(downloadModule.getUnpackFolder());
                        else
                            callback.readBook(downloadModule.getFileForOpen(), formatName);
                    } else
                    {
                        // An unpurchased book reached through a subscription downloads via the
                        // subscription manager; a purchased book is queued directly.
                        if (!fullBookInfo.isPurchased() && purchaseManager.getSubscriptionManager().hasSubscription())
                        {
                            purchaseManager.getSubscriptionManager().downloadBook(downloadHelper,
                                    fullBookInfo,
                                    downloadModule,
                                    format.name());
                        } else
                        {
                            downloadHelper.addPriorityDownload(downloadModule);
                        }
                        // Marks the button as downloading until the listener clears it on finish
                        // or failure.
                        formatView.setDownloading(true);
                    }
                }
            }
        }
    }

    /**
     * Unchecked cast to whatever type the caller assigns; a mismatched id type fails at that
     * assignment with ClassCastException.
     */
    private <T extends View> T findView(int id)
    {
        return (T) container.findViewById(id);
    }

    /**
     * Matches download events to the fragment module or a format button by comparing ids without
     * regard to case.
     */
    private DownloadServiceHelper.Listener downloadListener = new DownloadServiceHelper.Listener()
    {
        @Override
        public void onProgress(String id, long loaded, long total)
        {
            for (BookFormatView view : bookFormatViews)
            {
                DownloadModule downloadModule = view.getDownloadModule();
                if (downloadModule != null && id.equalsIgnoreCase(downloadModule.getId()))
                    view.setProgress((int) (100 * loaded / total));
            }
        }

        @Override
        public void onDownloadFinished(String id)
        {

        }

        @Override
        public void onDownloadFinishedUI(String id)
        {
            // A finished fragment download enables both buttons again and opens the fragment
            // straight away, using the same overload choice as onClick.
            if (fragmentModule != null && id.equalsIgnoreCase(fragmentModule.getId()))
            {
                readFragment.setEnabled(true);
                fragmentBlockReadFragment.setEnabled(true);

                if (fragmentFormat == null)
                {
                    callback.readFragment(fragmentModule);
                } else
                {
                    callback.readFragment(fragmentModule, fragmentFormat);
                }
            } else
            {

                // A finished format download stops its progress and switches the button to the
                // active style, matching what fillFormatsContainer shows for downloaded files.
                for (BookFormatView view : bookFormatViews)
                {
                    DownloadModule downloadModule = view.getDownloadModule();
                    if (downloadModule != null
                            && id.equalsIgnoreCase(downloadModule.getId()))
                    {
                        view.setDownloading(false);
                        view.setButtonDrawable(R.drawable.button_format_active);
                        view.setTextColor(R.color.hl_search_button_selected_text_color);
                    }
                }
            }
        }

        @Override
        public void onDownloadFailed(String id)
        {
            // A failed fragment download enables its buttons again, so the fragment can be retried.
            if (fragmentModule != null && id.equalsIgnoreCase(fragmentModule.getId()))
            {
                readFragment.setEnabled(true);
                fragmentBlockReadFragment.setEnabled(true);
            }
            // Runs whether or not the id matched the fragment, so a format button with the same id
            // would also be reset.
            for (BookFormatView view : bookFormatViews)
            {
                DownloadModule downloadModule = view.getDownloadModule();
                if (downloadModule != null
                        && id.equalsIgnoreCase(downloadModule.getId()))
                {
                    view.setDownloading(false);
                }
            }
        }
    };
}
