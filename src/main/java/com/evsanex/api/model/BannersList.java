/*
 * Collects every Banner under a "Banners" root element, each from a directly nested Banner
 * element, and passes the whole list through a Parcel.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("Banners")
public class BannersList implements Parcelable {

	@XStreamImplicit(itemFieldName="Banner")
	private final List<Banner> banners = new ArrayList<Banner>();

	public BannersList(){
	}
	
	private BannersList(Parcel in){
		// Fills the existing list in place instead of assigning a new one, which is why the field
		// can stay final; it mirrors writeTypedList in writeToParcel.
		in.readTypedList(banners, Banner.CREATOR);
	}
	
	public List<Banner> getBanners() {
		return banners;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(banners);
	}

	public static final Parcelable.Creator<BannersList> CREATOR = new Parcelable.Creator<BannersList>() {
		public BannersList createFromParcel(Parcel source) {
			return new BannersList(source);
		}

		public BannersList[] newArray(int size) {
			return new BannersList[size];
		}
	};
}
