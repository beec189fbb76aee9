/*
 * Models one catalog category parsed from a Category element: its ID and Name come from a nested
 * MetaInfo, its child categories from Subcategories, and its books from a nested SHPSBooks list.
 * The query methods answer from those parts, and the Parcel methods write and read the three parts
 * in one fixed order.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Category")
public class CategoryInfo implements Parcelable {
	
	@XStreamAlias("MetaInfo")
	private MetaInfo metaInfo;
	
	@XStreamAlias("Subcategories")
	private CategoriesList subcategories = new CategoriesList();
	
	@XStreamAlias("SHPSBooks")
	private BooksList booksList  = new BooksList();
	
	public CategoryInfo(){
	}
	
	private CategoryInfo(Parcel in){
		this.metaInfo = in.readParcelable(MetaInfo.class.getClassLoader());
		this.subcategories = in.readParcelable(CategoriesList.class.getClassLoader());
		this.booksList = in.readParcelable(BooksList.class.getClassLoader());
	}

	
	/**
	 * getId and getName read through metaInfo, which must be present.
	 */
	public String getId(){
		return metaInfo.id;
	}
	
	public String getName(){
		return metaInfo.name;
	}
	
	public int getBooksCount(){
		return booksList.getBooksCount();
	}

	/**
	 * Based on the loaded subcategory list: true as soon as it holds one entry.
	 */
	public boolean hasSubCategories() {
		return !subcategories.getCategories().isEmpty();
	}

	/**
	 * Based on the reported NumberOfBooks rather than the loaded books, so a count of 5 with an
	 * empty list still returns true.
	 */
	public boolean hasBooks() {
		return booksList.getBooksCount()>0;
	}
	
	public CategoriesList getSubcategories() {
		return subcategories;
	}

	public int getSubCategoriesCount(){
		return subcategories.getCategories().size();
	}
	
	public BooksList getBooksList() {
		return booksList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order is metaInfo, subcategories, booksList, matching the private constructor, which
		// reads each with its own class's loader.
		dest.writeParcelable(metaInfo, 0);
		dest.writeParcelable(subcategories, 0);
		dest.writeParcelable(booksList, 0);
	}

	public static final Parcelable.Creator<CategoryInfo> CREATOR = new Parcelable.Creator<CategoryInfo>() {
		public CategoryInfo createFromParcel(Parcel source) {
			return new CategoryInfo(source);
		}

		public CategoryInfo[] newArray(int size) {
			return new CategoryInfo[size];
		}
	};
	
	private static class MetaInfo implements Parcelable {
		
		@XStreamAlias("ID") private String id;
		@XStreamAlias("Name") private String name;
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
			dest.writeString(name);
		}

		public MetaInfo() {
		}

		private MetaInfo(Parcel in) {
			this.id = in.readString();
			this.name = in.readString();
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
}
