/*
 * Carries a RoutingAddress through a Parcel by writing its fields one by one and rebuilding a new
 * address from them on the other side. The writer and the private Parcel constructor must keep the
 * same field order and flags. First comes a 0/1 flag for a null address, then locale language and
 * country. Next come the latitude and longitude, each after its own presence flag, then a counted
 * list of address lines. Eight text fields and the needs-update flag close it.
 */
package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.objects.RoutingAddress;

import java.util.Locale;

/**
 * Parcelable wrapper of a {@link RoutingAddress}, the location chosen on the location selection
 * map (extra "mapLocation").
 */
public class MapLocation implements Parcelable {

    private final RoutingAddress mRoutingAddress;

    public MapLocation(RoutingAddress routingAddress) {
        mRoutingAddress = routingAddress;
    }

    /**
     * Reads in exactly the order writeToParcel writes. A leading 0 leaves the address null, and
     * getRoutingAddress then returns null.
     */
    private MapLocation(Parcel in) {
        RoutingAddress address = null;
        if (in.readInt() != 0) {
            String language = in.readString();
            String country = in.readString();
            // A null locale was written as two null strings. They become empty strings here
            // because java.util.Locale's constructor throws on null arguments, so the copy gets an
            // empty Locale rather than none.
            address = new RoutingAddress(new Locale(language != null ? language : "", country != null ? country : ""));
            // A coordinate is read and set only when its flag is 1. Otherwise no double follows in
            // the Parcel, and the setter is not called.
            if (in.readInt() != 0) {
                address.setLatitude(in.readDouble());
            }
            if (in.readInt() != 0) {
                address.setLongitude(in.readDouble());
            }
            // Sets lines at indices 0 to lineCount - 1. A count of 0 sets no lines and reads no
            // strings.
            int lineCount = in.readInt();
            for (int i = 0; i < lineCount; i++) {
                address.setAddressLine(i, in.readString());
            }
            address.setFeatureName(in.readString());
            address.setThoroughfare(in.readString());
            address.setSubThoroughfare(in.readString());
            address.setPostalCode(in.readString());
            address.setLocality(in.readString());
            address.setAdminArea(in.readString());
            address.setCountryCode(in.readString());
            address.setCountryName(in.readString());
            address.setNeedsUpdate(in.readInt() != 0);
        }
        mRoutingAddress = address;
    }

    public RoutingAddress getRoutingAddress() {
        return mRoutingAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mRoutingAddress == null) {
            dest.writeInt(0);
        } else {
            RoutingAddress address = mRoutingAddress;
            dest.writeInt(1);
            Locale locale = address.getLocale();
            // With a null locale both strings are written as null; the reader turns them into
            // empty strings.
            dest.writeString(locale != null ? locale.getLanguage() : null);
            dest.writeString(locale != null ? locale.getCountry() : null);
            dest.writeInt(address.hasLatitude() ? 1 : 0);
            if (address.hasLatitude()) {
                dest.writeDouble(address.getLatitude());
            }
            dest.writeInt(address.hasLongitude() ? 1 : 0);
            if (address.hasLongitude()) {
                dest.writeDouble(address.getLongitude());
            }
            // The line count is one more than the highest index. A max index of 2 gives 3 lines
            // (indices 0, 1, 2); a max index of -1 gives 0 lines and writes only the count.
            int lineCount = address.getMaxAddressLineIndex() + 1;
            dest.writeInt(lineCount);
            for (int i = 0; i < lineCount; i++) {
                dest.writeString(address.getAddressLine(i));
            }
            dest.writeString(address.getFeatureName());
            dest.writeString(address.getThoroughfare());
            dest.writeString(address.getSubThoroughfare());
            dest.writeString(address.getPostalCode());
            dest.writeString(address.getLocality());
            dest.writeString(address.getAdminArea());
            dest.writeString(address.getCountryCode());
            dest.writeString(address.getCountryName());
            // Written last, so the reader must also read it after the eight text fields.
            dest.writeInt(address.needsUpdate() ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<MapLocation> CREATOR = new Parcelable.Creator<MapLocation>() {
        @Override
        public MapLocation createFromParcel(Parcel in) {
            return new MapLocation(in);
        }

        @Override
        public MapLocation[] newArray(int size) {
            return new MapLocation[size];
        }
    };
}
