/*
 * Extends BookInfo with the full catalog details of an SHPSBook element: descriptive text, sales
 * dates, marketing flags, prices, download and fragment format info, tags and categories. The flag
 * and format helpers turn the parsed integers into booleans, lists of BookFormat values and a
 * marker icon, while toHlBook builds a Book from title, id and author. Parcel support writes the
 * superclass part first and then every field here in a fixed order that the Parcel constructor
 * repeats.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.AuthorInfo;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.TableOfContents;
import com.evsanex.utils.AndroidUtils;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("SHPSBook")
public class FullBookInfo extends BookInfo {

	@XStreamAlias("Subtitle") private String subtitle;
	@XStreamAlias("Annotation")	private String annotation;
	@XStreamAlias("AgeRestriction")	private String ageRestriction;
	@XStreamAlias("Type")	private String type;
	@XStreamAlias("SalesStartAt")	private String salesStartAt;
	@XStreamAlias("SalesFinishAt")	private String salesFinishAt;
	@XStreamAlias("Redactor") private String redactor;
	/**
	 * Bestseller, Hit and Novelty are ints that isBestseller, isHit and isNew count as true only
	 * when equal to 1.
	 */
	@XStreamAlias("Bestseller")	private int bestseller;
	@XStreamAlias("Hit") private int hit;
	@XStreamAlias("Novelty") private int novelty;
	@XStreamAlias("Free") private int free;
	@XStreamAlias("Discount") private float discount;
	@XStreamAlias("RightholderName") private String rightHolderName;
	@XStreamAlias("RightholderRate") private String rightHolderRate;
	@XStreamAlias("Volume") private String volume;
	@XStreamAlias("WrittenAt") private String writtenAt;
	@XStreamAlias("ISBN") private String iSBN;
	@XStreamAlias("Price") private Price prices;
	@XStreamAlias("Download") private DownloadInfo downloadInfo;
	@XStreamAlias("Fragmentfile") private DownloadInfo fragmentDownloadInfo;
	@XStreamAlias("Tags") private Tags tags = new Tags();
	/**
	 * Tier value; isFree returns true when it is 0.
	 */
	@XStreamAlias("Tier") private int price;
	@XStreamAlias("Purchased") private int purchased;
	@XStreamAlias("Categories") private SimpleCategories simpleCategories;
	
    @XStreamAlias("SubscriptionTrigger")
    private String subscriptionTrigger;
	
	public List<BookFormat> getBookFormats(){
		return getAvailableFormats(downloadInfo);
	}
	
	public List<BookFormat> getFragmentFormats(){
		return getAvailableFormats(fragmentDownloadInfo);
	}
	
	/**
	 * Builds a new list from the flags in downloadInfo.formats, adding a format only when its flag
	 * is exactly 1, in the fixed order Ash, Pdf, Epub, Fb2, Mobi, Mp3, Rtf, Txt. For example
	 * pdf=1, txt=1, epub=2 gives [Pdf, Txt]. A null argument yields an empty list.
	 */
	protected List<BookFormat> getAvailableFormats(DownloadInfo downloadInfo){
		List<BookFormat> formats = new ArrayList<BookFormat>();
		if (downloadInfo==null) return formats;
		
		if (downloadInfo.formats.ash == 1) formats.add(BookFormat.Ash);            
        if (downloadInfo.formats.pdf == 1) formats.add(BookFormat.Pdf);
        if (downloadInfo.formats.epub == 1) formats.add(BookFormat.Epub);
        if (downloadInfo.formats.fb2 == 1) formats.add(BookFormat.Fb2);
        if (downloadInfo.formats.mobi == 1) formats.add(BookFormat.Mobi);
        if (downloadInfo.formats.mp3 == 1) formats.add(BookFormat.Mp3);
        if (downloadInfo.formats.rtf == 1) formats.add(BookFormat.Rtf);
        if (downloadInfo.formats.txt == 1) formats.add(BookFormat.Txt);    

        return formats;
	}
	
	public FullBookInfo() {
	}

	/**
	 * Both category getters delegate to simpleCategories and need it to be set.
	 */
	public List<SimpleCategory> getCategories() {
		return simpleCategories.getCategories();
	}
	
	public List<AndroidUtils.LinkInfo> getCategoriesLinks() {
		return simpleCategories.toLinkInfos();
	}
	
	public List<AndroidUtils.LinkInfo> getTagsLinks() {
		return tags.toLinkInfos();
	}
	

	public String getSubtitle() {
		return subtitle;
	}

	public float getDiscount() {
		return discount;
	}
	
	public String getAnnotation() {
		return annotation;
	}

	public String getVolume() {
		return volume;
	}

	public String getAgeRestriction() {
		return ageRestriction;
	}

	public String getSalesStartAt() {
		return salesStartAt;
	}

	public String getSalesFinishAt() {
		return salesFinishAt;
	}

	public String getRedactor() {
		return redactor;
	}

	public String getRightHolderName() {
		return rightHolderName;
	}

	public String getRightHolderRate() {
		return rightHolderRate;
	}

	public String getWrittenAt() {
		return writtenAt;
	}

	public String getiSBN() {
		return iSBN;
	}
	
	public Price getPriceLabels() {
		return prices;
	}
	
	public int getPrice() {
		return price;
	}
	
	public boolean isPurchased() {
		return purchased == 1;
	}
	
	public boolean isBestseller() {
		return bestseller == 1;
	}
	
	public boolean isNew() {
		return novelty == 1;
	}
	
	public boolean isFree() {
		return price == 0;
	}
	
	public boolean isHit() {
		return hit == 1;
	}

    public String getSubscriptionTrigger() {
        return subscriptionTrigger;
    }

    /**
     * Picks one marker icon by priority: discount above 0, then bestseller, new, hit and free; the
     * first match wins. A book with discount 0.15 and bestseller 1 gets the sale icon. Returns 0
     * when none applies.
     */
    public int getBookMarkerDrawableId(){
		if (getDiscount()>0.00){
			return R.drawable.icon_block_sale;
		}
		if (isBestseller()){
			return R.drawable.icon_block_best;
		}
		if (isNew()){
			return R.drawable.icon_block_new;
		}
		if (isHit()){
			return R.drawable.icon_block_hit;
		}
		if (isFree()){
			return R.drawable.icon_block_free;
		}
		return 0;
	}
	
	/**
	 * Sets the flag on this object so isPurchased returns true.
	 */
	public void setPurchased(){
		this.purchased = 1;
	}
	
	/**
	 * Creates a Book whose id is the catalog id prefixed with kiosk_id_, so id 42 becomes
	 * kiosk_id_42; the author is wrapped in a new AuthorInfo and the table of contents starts
	 * empty.
	 */
	public Book toHlBook(){
		Book book = new Book();
		book.setName(getTitle());
		book.setId("kiosk_id_"+getId());
		AuthorInfo author = new AuthorInfo();
		author.setName(getAuthor());
		book.setAuthor(author);
		book.setTableOfContents(new TableOfContents());
		return book;
	}
	
	protected FullBookInfo(Parcel in) {
		// The superclass part must be read first because writeToParcel writes it first; every
		// later read follows the write order field by field.
		super(in);

		this.subtitle = in.readString();
		this.annotation = in.readString();
		this.ageRestriction = in.readString();
		this.type = in.readString();
		this.salesStartAt = in.readString();
		this.salesFinishAt = in.readString();
		this.redactor = in.readString();
		this.bestseller = in.readInt();
		this.hit = in.readInt();
		this.novelty = in.readInt();
		this.free = in.readInt();
		this.discount = in.readFloat();
		this.rightHolderName = in.readString();
		this.rightHolderRate = in.readString();
		this.volume = in.readString();
		this.writtenAt = in.readString();
		this.iSBN = in.readString();
		// Nested parcelables are read with their own class loaders; a null written by
		// writeParcelable comes back as null.
		this.prices = in.readParcelable(Price.class.getClassLoader());
		this.downloadInfo = in.readParcelable(DownloadInfo.class.getClassLoader());
		this.fragmentDownloadInfo = in.readParcelable(DownloadInfo.class.getClassLoader());
		this.tags = in.readParcelable(Tags.class.getClassLoader());
		this.price = in.readInt();
		this.purchased = in.readInt();
		this.simpleCategories = in.readParcelable(SimpleCategories.class.getClassLoader());
		this.subscriptionTrigger=in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass data goes first, then this class's fields in exactly the order the Parcel
		// constructor reads them; a new field must be added at the same position on both sides.
		super.writeToParcel(dest, flags);
		dest.writeString(this.subtitle);
		dest.writeString(this.annotation);
		dest.writeString(this.ageRestriction);
		dest.writeString(this.type);
		dest.writeString(this.salesStartAt);
		dest.writeString(this.salesFinishAt);
		dest.writeString(this.redactor);
		dest.writeInt(this.bestseller);
		dest.writeInt(this.hit);
		dest.writeInt(this.novelty);
		dest.writeInt(this.free);
		dest.writeFloat(this.discount);
		dest.writeString(this.rightHolderName);
		dest.writeString(this.rightHolderRate);
		dest.writeString(this.volume);
		dest.writeString(this.writtenAt);
		dest.writeString(this.iSBN);
		dest.writeParcelable(this.prices, 0);
		dest.writeParcelable(this.downloadInfo, 0);
		dest.writeParcelable(this.fragmentDownloadInfo, 0);
		dest.writeParcelable(this.tags, 0);
		dest.writeInt(this.price);
		dest.writeInt(this.purchased);
		dest.writeParcelable(this.simpleCategories, 0);
        dest.writeString(this.subscriptionTrigger);
	}

	public static final Parcelable.Creator<FullBookInfo> CREATOR = new Parcelable.Creator<FullBookInfo>() {
		public FullBookInfo createFromParcel(Parcel source) {
			return new FullBookInfo(source);
		}

		public FullBookInfo[] newArray(int size) {
			return new FullBookInfo[size];
		}
	};
}
