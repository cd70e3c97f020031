/*
 * Holds community login credentials and carries them through an Android Parcel, so they can travel
 * in fragment argument Bundles. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them: user, password, then the auto-login flag as an int.
 */
package de.mirorix.bundles;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Community login credentials (user, password, whether to log in automatically) handed between
 * the community fragments.
 */
public class LoginData implements Parcelable {

    private String mUser;
    private String mPassword;
    private boolean mAutoLogin;

    public LoginData() {
    }

    public LoginData(String user, String password, boolean autoLogin) {
        mUser = user;
        mPassword = password;
        mAutoLogin = autoLogin;
    }

    /**
     * Mirrors writeToParcel field for field. Reordering only one side would shift every later
     * value onto the wrong field.
     */
    private LoginData(Parcel in) {
        mUser = in.readString();
        mPassword = in.readString();
        // A Parcel has no boolean slot, so the flag is written as 1 or 0. Any non-zero value read
        // back counts as true.
        mAutoLogin = in.readInt() != 0;
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        mUser = user;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * True when the stored credentials are to be used to log in without asking.
     */
    public boolean autoLogin() {
        return mAutoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        mAutoLogin = autoLogin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUser);
        dest.writeString(mPassword);
        dest.writeInt(mAutoLogin ? 1 : 0);
    }

    /**
     * Android needs this CREATOR to rebuild the object when a Bundle is read with getParcelable.
     */
    public static final Parcelable.Creator<LoginData> CREATOR = new Parcelable.Creator<LoginData>() {
        @Override
        public LoginData createFromParcel(Parcel in) {
            return new LoginData(in);
        }

        @Override
        public LoginData[] newArray(int size) {
            return new LoginData[size];
        }
    };
}
