/*
 * Holds one integer flag per downloadable format, parsed from uppercase elements such as TXT or
 * EPUB; FullBookInfo.getAvailableFormats counts a format only when its flag equals 1.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class Formats implements Parcelable {
    /**
     * Fields are package-private so FullBookInfo in the same package reads them directly without
     * getters.
     */
    @XStreamAlias("TXT") int txt;
    @XStreamAlias("EPUB")int epub;
    @XStreamAlias("FB2") int fb2;
    @XStreamAlias("MOBI")int mobi;
    @XStreamAlias("PDF") int pdf;
    @XStreamAlias("RTF") int rtf;
    @XStreamAlias("MP3") int mp3;
    @XStreamAlias("ASH") int ash;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The eight ints are written in declaration order and read back in the same order by the
		// private constructor.
		dest.writeInt(this.txt);
		dest.writeInt(this.epub);
		dest.writeInt(this.fb2);
		dest.writeInt(this.mobi);
		dest.writeInt(this.pdf);
		dest.writeInt(this.rtf);
		dest.writeInt(this.mp3);
		dest.writeInt(this.ash);
	}

	public Formats() {
	}

	private Formats(Parcel in) {
		this.txt = in.readInt();
		this.epub = in.readInt();
		this.fb2 = in.readInt();
		this.mobi = in.readInt();
		this.pdf = in.readInt();
		this.rtf = in.readInt();
		this.mp3 = in.readInt();
		this.ash = in.readInt();
	}

	public static final Parcelable.Creator<Formats> CREATOR = new Parcelable.Creator<Formats>() {
		public Formats createFromParcel(Parcel source) {
			return new Formats(source);
		}

		public Formats[] newArray(int size) {
			return new Formats[size];
		}
	};
	
}
