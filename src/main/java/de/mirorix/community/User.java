/*
 * Reads the profile through getters that turn a missing first name, last name or about text into
 * "" and missing lists into new empty lists; the e-mail and the image URL can stay null. After
 * loading, only the newsletter flag, the three counters and the fields taken over from an
 * EditProfile change.
 */
package de.mirorix.community;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile of the logged-in community member as the community API delivers it (Gson).
 */
public class User {

    private int id;
    private String email;
    private String firstname;
    private String lastname;
    private String aboutMe;
    private String imageUrl;
    private ArrayList<String> activities;
    private ArrayList<String> qualifications;
    private int commentsCount;
    private int conditionsCount;
    private int toursCount;
    private boolean newsletter;

    public User() {
    }

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstname() {
        return firstname != null ? firstname : "";
    }

    public String getLastname() {
        return lastname != null ? lastname : "";
    }

    public String getName() {
        // For example, first name "Jo" with no last name gives "Jo ", and trim leaves "Jo"; with
        // both missing the result is "".
        return (getFirstname() + " " + getLastname()).trim();
    }

    public String getAboutMe() {
        return aboutMe != null ? aboutMe : "";
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @return a copy of the activities, never null
     */
    public List<String> getActivities() {
        // The copy means callers cannot change the profile's own list.
        return activities != null ? new ArrayList<String>(activities) : new ArrayList<String>();
    }

    /**
     * @return a copy of the qualifications, never null
     */
    public List<String> getQualifications() {
        return qualifications != null ? new ArrayList<String>(qualifications) : new ArrayList<String>();
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public int getConditionsCount() {
        return conditionsCount;
    }

    public int getToursCount() {
        return toursCount;
    }

    public boolean subscribedToNewsletter() {
        return newsletter;
    }

    public void setSubscribedToNewsletter(boolean subscribed) {
        newsletter = subscribed;
    }

    public void increaseCommentsCount() {
        // The counter has no upper bound.
        commentsCount++;
    }

    public void increaseConditionCount() {
        conditionsCount++;
    }

    public void decreaseConditionCount() {
        // Never drops below 0; a decrease at 0 leaves 0.
        conditionsCount = Math.max(0, conditionsCount - 1);
    }

    public void decreaseToursCount() {
        toursCount = Math.max(0, toursCount - 1);
    }

    /**
     * Takes over the edited profile after it was saved.
     */
    public void applyProfile(EditProfile profile) {
        firstname = profile.getFirstname();
        lastname = profile.getLastname();
        aboutMe = profile.getAboutMe();
        // Copies into new lists, so later changes to the EditProfile's lists do not reach the
        // profile; a null list from the profile would throw here.
        activities = new ArrayList<String>(profile.getActivities());
        qualifications = new ArrayList<String>(profile.getQualifications());
    }
}
