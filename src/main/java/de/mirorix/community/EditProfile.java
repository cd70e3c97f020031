/*
 * Holds the profile's editable names, text and two string lists, and carries them across
 * instance-state saving as a Parcelable. Built from a User, it copies the user's lists; a null
 * user gives empty texts and empty lists. The list getters return the internal lists, so callers
 * change the profile by editing them.
 */
package de.mirorix.community;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Editable copy of the member's profile, filled in the edit-profile screen and sent on saving.
 */
public class EditProfile implements Parcelable {

    private String mFirstname;
    private String mLastname;
    private String mAboutMe;
    private ArrayList<String> mActivities;
    private ArrayList<String> mQualifications;

    /**
     * The lists are copied, so adding or removing entries here does not change the User's lists.
     */
    public EditProfile(User user) {
        mFirstname = user != null ? user.getFirstname() : "";
        mLastname = user != null ? user.getLastname() : "";
        mAboutMe = user != null ? user.getAboutMe() : "";
        mActivities = user != null ? new ArrayList<String>(user.getActivities()) : new ArrayList<String>();
        mQualifications = user != null ? new ArrayList<String>(user.getQualifications()) : new ArrayList<String>();
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one order without the other would
     * mix up the fields.
     */
    private EditProfile(Parcel in) {
        mFirstname = in.readString();
        mLastname = in.readString();
        mAboutMe = in.readString();
        mActivities = new ArrayList<String>();
        in.readStringList(mActivities);
        mQualifications = new ArrayList<String>();
        in.readStringList(mQualifications);
    }

    public String getFirstname() {
        return mFirstname;
    }

    public void setFirstname(String firstname) {
        mFirstname = firstname;
    }

    public String getLastname() {
        return mLastname;
    }

    public void setLastname(String lastname) {
        mLastname = lastname;
    }

    public String getAboutMe() {
        return mAboutMe;
    }

    public void setAboutMe(String aboutMe) {
        mAboutMe = aboutMe;
    }

    /**
     * @return the live list of activities
     */
    public List<String> getActivities() {
        return mActivities;
    }

    /**
     * @return the live list of qualifications
     */
    public List<String> getQualifications() {
        return mQualifications;
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are written, so 0 is returned.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFirstname);
        dest.writeString(mLastname);
        dest.writeString(mAboutMe);
        dest.writeStringList(mActivities);
        dest.writeStringList(mQualifications);
    }

    /**
     * Android uses this creator to rebuild the profile, e.g. through getParcelable.
     */
    public static final Parcelable.Creator<EditProfile> CREATOR = new Parcelable.Creator<EditProfile>() {
        @Override
        public EditProfile createFromParcel(Parcel in) {
            return new EditProfile(in);
        }

        @Override
        public EditProfile[] newArray(int size) {
            return new EditProfile[size];
        }
    };
}
