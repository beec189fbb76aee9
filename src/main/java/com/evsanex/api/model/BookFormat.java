/*
 * Lists the downloadable book formats, each paired with the string resource id that labelResource
 * returns for its display label.
 */
package com.evsanex.api.model;

import com.evsanex.R;

public enum BookFormat {
	Txt (R.string.txt), Epub (R.string.epub), Fb2 (R.string.fb2), Mobi (R.string.mobi), 
	Pdf (R.string.pdf), Rtf(R.string.rtf), Mp3 (R.string.mp3), Ash (R.string.ash_format);
	
	private final int labelResource;
	
	BookFormat(int labelResource){
		this.labelResource = labelResource;
	}
	
	public int labelResource(){
		return labelResource;
	}
}
