/*
 * Builds a locally stored book record from a database Cursor row, reading its id, skuId and status
 * columns.
 */
package com.evsanex.api.model;

import android.database.Cursor;

public class LocalBookInfo {

	private int bookId;
	
	private String skuId;
	
	private boolean purchasedOnGoogle;
	
	private boolean storedOnServer;
	
	public boolean isPurchasedOnGoogle(){
		return purchasedOnGoogle;
	}
	
	public boolean isStoredOnServer() {
		return storedOnServer;
	}
	
	public String getSkuId() {
		return skuId;
	}
	
	public int getBookId() {
		return bookId;
	}
	
	/**
	 * The cursor must already be positioned on a row; each column is looked up by name.
	 */
	public static LocalBookInfo fromCursor(Cursor cursor){
		LocalBookInfo result = new LocalBookInfo();
		
		result.bookId = cursor.getInt(cursor.getColumnIndex("id"));
		result.skuId = cursor.getString(cursor.getColumnIndex("skuId"));
		
		// status 1: bought on Google Play, status 2: stored on the server
		result.purchasedOnGoogle = (cursor.getInt(cursor.getColumnIndex("status")) == 1);
		// Any other status leaves both flags false, and the two can never both be true.
		result.storedOnServer = (cursor.getInt(cursor.getColumnIndex("status")) == 2);
		
		return result;
	}
}
