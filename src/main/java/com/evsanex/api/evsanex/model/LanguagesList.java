/*
 * Maps the data root of the language response, each repeated Language element going straight into
 * the list. It offers a case-insensitive lookup by ISO code, and readResolve keeps the list from
 * being null after parsing. The whole object parcels as one typed list.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * All catalogue languages, in server order.
 */
@XStreamAlias("data")
public class LanguagesList implements Parcelable {

    @XStreamImplicit(itemFieldName = "Language")
    private List<Language> languages = new ArrayList<>();

    public LanguagesList() {
    }

    public List<Language> getLanguages() {
        return languages;
    }

    /**
     * Finds a language by ISO code ignoring case; null when it is not listed.
     */
    public Language getLang(String isoCode) {
        // Linear scan; the first match in list order wins, so a duplicated code returns its
        // earlier entry.
        for (Language language : languages) {
            // Entries with no code are skipped. A null argument never matches, since
            // equalsIgnoreCase returns false for null; "EN" matches an entry coded "en".
            if (language.getIsoCode() != null && language.getIsoCode().equalsIgnoreCase(isoCode)) {
                return language;
            }
        }
        return null;
    }

    /**
     * XStream may build the object without running the constructor; with no Language element the
     * list would then stay null.
     */
    private Object readResolve() {
        if (languages == null) {
            languages = new ArrayList<>();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.languages);
    }

    protected LanguagesList(Parcel in) {
        // Fills the list the field initializer created, using Language's creator.
        in.readTypedList(this.languages, Language.CREATOR);
    }

    public static final Parcelable.Creator<LanguagesList> CREATOR = new Parcelable.Creator<LanguagesList>() {
        @Override
        public LanguagesList createFromParcel(Parcel source) {
            return new LanguagesList(source);
        }

        @Override
        public LanguagesList[] newArray(int size) {
            return new LanguagesList[size];
        }
    };
}
