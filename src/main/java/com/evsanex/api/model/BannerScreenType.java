/*
 * Holds the list of link strings for one banner screen size, parsed from repeated Link elements
 * and carried across parcels as a string list.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

class BannerScreenType implements Parcelable {

	/**
	 * Each Link element becomes one string here, with no wrapper element; the no-argument
	 * constructor leaves an empty list.
	 */
	@XStreamImplicit(itemFieldName="Link")
	private List<String> links = new ArrayList<String>();

	public BannerScreenType() {

	}

	protected BannerScreenType(Parcel in) {
		this.links = in.createStringArrayList();
	}

	public List<String> getLinks() {
		return links;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(this.links);
	}

	public static final Parcelable.Creator<BannerScreenType> CREATOR = new Parcelable.Creator<BannerScreenType>() {
		public BannerScreenType createFromParcel(Parcel source) {
			return new BannerScreenType(source);
		}

		public BannerScreenType[] newArray(int size) {
			return new BannerScreenType[size];
		}
	};
}
