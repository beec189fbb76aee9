/*
 * Models one banner: a MetaInfo element with its numeric ID and Url, and a DownloadLinks element
 * holding Wide, Medium and Narrow link lists as BannerScreenType values. XStream fills the private
 * nested types from XML, and the parcel methods write and read the two parts in the same fixed
 * order so a Banner can be rebuilt from a Parcel.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class Banner implements Parcelable {

	@XStreamAlias("MetaInfo")
	private MetaInfo metaInfo;
	
	@XStreamAlias("DownloadLinks")
	private DownloadLinks downloadLinks;

	/**
	 * Reads through metaInfo, so a MetaInfo element must have been parsed or restored before
	 * calling getId or getUrl.
	 */
	public int getId(){
		return metaInfo.id;
	}
	
	public String getUrl(){
		return metaInfo.url;
	}
	
	public DownloadLinks getLinks() {
		return downloadLinks;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// metaInfo goes first and downloadLinks second; the private constructor reads them in that
		// order, and swapping either side would misread the parcel.
		dest.writeParcelable(metaInfo, 0);
		dest.writeParcelable(downloadLinks, 0);
	}

	public Banner() {
	}

	private Banner(Parcel in) {
		// Each nested value is read with its own class loader so the Parcel can locate the
		// matching CREATOR.
		this.metaInfo = in.readParcelable(MetaInfo.class.getClassLoader());
		this.downloadLinks = in.readParcelable(DownloadLinks.class.getClassLoader());
	}

	public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
		public Banner createFromParcel(Parcel source) {
			return new Banner(source);
		}

		public Banner[] newArray(int size) {
			return new Banner[size];
		}
	};

	private static class MetaInfo implements Parcelable {
		
		@XStreamAlias("ID") private int id;
		@XStreamAlias("Url") private String url;
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// id is written before url, and the private constructor mirrors that order.
			dest.writeInt(id);
			dest.writeString(url);
		}

		public MetaInfo() {
		}

		private MetaInfo(Parcel in) {
			this.id = in.readInt();
			this.url = in.readString();
		}

		public static final Parcelable.Creator<MetaInfo> CREATOR = new Parcelable.Creator<MetaInfo>() {
			public MetaInfo createFromParcel(Parcel source) {
				return new MetaInfo(source);
			}

			public MetaInfo[] newArray(int size) {
				return new MetaInfo[size];
			}
		};
	}
	
	private static class DownloadLinks implements Parcelable {
			
		@XStreamAlias("Wide") private BannerScreenType wide;
		@XStreamAlias("Medium") private BannerScreenType medium;
		@XStreamAlias("Narrow") private BannerScreenType narrow;
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Wide, medium, narrow order must match the protected constructor; a null entry is
			// written and read back as null.
			dest.writeParcelable(wide, 0);
			dest.writeParcelable(medium, 0);
			dest.writeParcelable(narrow, 0);
		}

		public DownloadLinks() {
		}

		protected DownloadLinks(Parcel in) {
			this.wide = in.readParcelable(BannerScreenType.class.getClassLoader());
			this.medium = in.readParcelable(BannerScreenType.class.getClassLoader());
			this.narrow = in.readParcelable(BannerScreenType.class.getClassLoader());
		}

		public static final Parcelable.Creator<DownloadLinks> CREATOR = new Parcelable.Creator<DownloadLinks>() {
			public DownloadLinks createFromParcel(Parcel source) {
				return new DownloadLinks(source);
			}

			public DownloadLinks[] newArray(int size) {
				return new DownloadLinks[size];
			}
		};
		
		public BannerScreenType getMedium(){
			return medium;
		}

		public BannerScreenType getNarrow() {
			return narrow;
		}
		
		public BannerScreenType getWide() {
			return wide;
		}
	}
}
