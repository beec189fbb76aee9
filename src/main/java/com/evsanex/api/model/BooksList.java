/*
 * Represents one page of book results: the SHPSBook entries parsed as FullBookInfo, plus the
 * NumberOfBooks, Page and Total values. The list can be extended with addAll and the page changed
 * with setPage, and the whole state goes through a Parcel in a fixed order.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XStreamAlias("SHPSBooks")
public class BooksList implements Parcelable {

	@XStreamImplicit(itemFieldName="SHPSBook")
	private final List<FullBookInfo> books = new ArrayList<FullBookInfo>();

	/**
	 * Reported total from the XML, kept apart from books.size(); CategoryInfo.hasBooks relies on
	 * this value, not on the loaded list.
	 */
	@XStreamAlias("NumberOfBooks")
	private int booksCount;
	
	@XStreamAlias("Page")
	private int page;
	
	@XStreamAlias("Total")
	private int pagesCount;
	
	public BooksList(){
	}
	
	private BooksList(Parcel in){
		in.readList(books, BookInfo.class.getClassLoader());
		this.booksCount = in.readInt();
		this.page = in.readInt();
		this.pagesCount = in.readInt();
	}
	
	public List<FullBookInfo> getBooks() {
		return books;
	}
	
	public int getBooksCount(){
		return booksCount;
	}

	public void addAll(Collection<FullBookInfo> collection) {
		books.addAll(collection);
	}

	public int getPage() {
		return page;
	}
	
	public void setPage(int page) {
		this.page = page;
	}

	public int getPagesCount(){
		return pagesCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Books first, then the three counters, in the order the private constructor reads them.
		dest.writeList(books);
		dest.writeInt(this.booksCount);
		dest.writeInt(this.page);
		dest.writeInt(this.pagesCount);
	}

	public static final Parcelable.Creator<BooksList> CREATOR = new Parcelable.Creator<BooksList>() {
		public BooksList createFromParcel(Parcel source) {
			return new BooksList(source);
		}

		public BooksList[] newArray(int size) {
			return new BooksList[size];
		}
	};

}
