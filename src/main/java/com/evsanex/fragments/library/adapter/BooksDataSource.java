/*
 * Binds book rows. For each book it checks the download module of every format to decide whether
 * any copy is on the device, then combines that with purchase or subscription state to choose
 * which row controls to show. Unpurchased books show a price and an optional marker; purchased
 * ones show an arrow plus either a cloud when not yet downloaded or a delete button when
 * downloaded.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.BookFormat;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.ModulesProvider;
import com.evsanex.user.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

public class BooksDataSource extends DataSource<FullBookInfo, BookViewHolder> {

    private final BookViewHolder.OnClickListener onClickListener;
    private final PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();

    public BooksDataSource(Context context, BookViewHolder.OnClickListener onClickListener) {
        super(context);
        this.onClickListener = onClickListener;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_book, parent, false);
        return new BookViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(final BookViewHolder holder, int position) {
        final FullBookInfo bookInfo = getItem(position);
        List<DownloadModule> modules = new ArrayList<DownloadModule>();
        boolean downloaded = false;
        for (BookFormat format : bookInfo.getBookFormats()) {
            DownloadModule module = ModulesProvider.get().forBook(context, bookInfo.getId(), format.name());
            modules.add(module);
            // A book counts as downloaded if any one of its formats is, e.g. two formats with only
            // one downloaded gives true; no formats leaves it false.
            downloaded |= module.isDownloaded();
        }
        holder.item = bookInfo;
        holder.title.setText(bookInfo.getTitle());
        holder.author.setText(bookInfo.getAuthor());
        // The icon URL is sized to the icon view's layout height, so the fetched image matches its
        // slot.
        String bookIconUrl = RequestBuilder.constructBookIconUrl(context, bookInfo, holder.iconView.getLayoutParams().height);
        HLApplication.picasso().load(bookIconUrl).into(holder.iconView);
        // An active subscription counts as a purchase for every book.
        boolean purchased = bookInfo.isPurchased() || purchaseManager.getSubscriptionManager().hasSubscription();
        holder.arrow.setVisibility(purchased ? View.VISIBLE : View.GONE);
        holder.priceLabel.setVisibility(purchased ? View.INVISIBLE : View.VISIBLE);
        holder.marker.setVisibility(purchased ? View.INVISIBLE : View.VISIBLE);
        // Purchased and not downloaded shows the cloud, purchased and downloaded shows delete, and
        // unpurchased shows neither.
        holder.cloud.setVisibility(purchased && !downloaded ? View.VISIBLE : View.GONE);
        holder.deleteButton.setVisibility(purchased && downloaded ? View.VISIBLE : View.GONE);
        // Every visibility was set above on each bind, so a recycled holder carries nothing over
        // from its previous book; only unpurchased rows need price and marker content.
        if (!purchased) {
            holder.priceLabel.setText(purchaseManager.getBookPrice(bookInfo));
            int bookMarkerDrawableId = bookInfo.getBookMarkerDrawableId();
            // Resource id 0 is not a valid drawable, so the marker is hidden instead of loaded.
            if (bookMarkerDrawableId == 0) {
                holder.marker.setVisibility(View.INVISIBLE);
            } else {
                holder.marker.setImageResource(bookMarkerDrawableId);
            }
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public boolean isHeader() {
        return false;
    }

}
