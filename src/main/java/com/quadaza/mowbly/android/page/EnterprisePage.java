/*
 * A Page that also carries a pack name, pack id, space and parent space, and keeps the last three
 * across parceling. The default constructor takes the space from the client space in the
 * enterprise preference service, and setUrl derives the pack name from the URL. writeToParcel
 * writes its three strings after the parent's fields, and the Parcel constructor reads them back
 * in the same order.
 */
package com.quadaza.mowbly.android.page;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;

public class EnterprisePage extends Page {

    protected String packName;
    protected String parentSpace="", space="";
    /**
     * Stays EnterpriseMowbly.AnonymousId until setPackId is called.
     */
    protected long packId = EnterpriseMowbly.AnonymousId;

    public EnterprisePage() {
        space = ((EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService()).getClientSpace();
    }

    @Override
    public Page setUrl(final String url) {
        // The pack name is the second '/'-separated segment, set before the parent stores the URL.
        // For "app/sales/index.html" it is "sales"; for "/sales" the split yields "" then "sales".
        // A URL with no '/' throws ArrayIndexOutOfBoundsException, and a null URL throws
        // NullPointerException.
        setPackName(url.split("/")[1]);
        return super.setUrl(url);
    }

    public String getParentSpace() {
        return parentSpace;
    }

    private EnterprisePage setParentSpace(String parentSpace) {
        this.parentSpace = parentSpace;
        return this;
    }

    public String getPackName() {
        return packName;
    }

    public Page setPackName(String packName) {
        this.packName = packName;
        return this;
    }

    public String getSpace() {
        return space;
    }

    public Page setPackId(long packId) {
        this.packId = packId;
        return this;
    }

    public long getPackId() {
        return packId;
    }

    /**
     * Fields are read in the order writeToParcel writes them: parent space, pack id, then space.
     */
    protected EnterprisePage(Parcel in) {
        super(in);
        setParentSpace(in.readString());
        // The id travels as a decimal string, so "42" is parsed back to 42L; a string that is not
        // a number throws NumberFormatException.
        setPackId(Long.valueOf(in.readString()));
        space = in.readString();
    }

    public static final Parcelable.Creator<EnterprisePage> CREATOR
            = new Parcelable.Creator<EnterprisePage>() {
        public EnterprisePage createFromParcel(final Parcel in) {
            return new EnterprisePage(in);
        }

        public EnterprisePage[] newArray(final int size) {
            return new EnterprisePage[size];
        }
    };

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(parentSpace);
        // Written as text to match the Long.valueOf parse in the Parcel constructor; changing one
        // side requires changing the other.
        dest.writeString(String.valueOf(packId));
        dest.writeString(space);
    }
}
