/*
 * Builds the kiosk menu sections from two string arrays in the app's resources, pairing the
 * entries by position, and lets each section travel in a Parcel. Both fields are final and are set
 * only by the two private constructors. Code therefore gets sections only from getSuperCategories
 * or CREATOR.
 */
package com.evsanex.api.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A kiosk menu section; the fixed list comes from two parallel string arrays, ids and names, in
 * the app's resources.
 */
public class SuperCategory implements Parcelable {

    private final String id;
    private final String name;

    private SuperCategory(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private SuperCategory(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    /**
     * Returns a new list on each call, in resource order; the arrays must have the same length.
     */
    public static List<SuperCategory> getSuperCategories(Context context) {
        Resources res = context.getResources();
        String[] ids = res.getStringArray(R.array.super_category_ids);
        String[] names = res.getStringArray(R.array.super_category_names);
        List<SuperCategory> categories = new ArrayList<SuperCategory>();
        // Pairs entries by index, so the third id goes with the third name. The loop runs over
        // ids, so any extra names in a longer names array are left unused.
        for (int i = 0; i < ids.length; i++) {
            categories.add(new SuperCategory(ids[i], names[i]));
        }
        return categories;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: id first, then name.
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    public static final Parcelable.Creator<SuperCategory> CREATOR = new Parcelable.Creator<SuperCategory>() {
        public SuperCategory createFromParcel(Parcel source) {
            return new SuperCategory(source);
        }

        public SuperCategory[] newArray(int size) {
            return new SuperCategory[size];
        }
    };
}
