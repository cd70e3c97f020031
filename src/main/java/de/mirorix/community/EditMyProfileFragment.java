/*
 * Edits the member's profile through one EditProfile model. onCreate takes the model from saved
 * state or builds it from the logged-in user. Text watchers on the three fields write each change
 * into the model, and the two lists are changed in place by add dialogs and delete buttons.
 * showProfile pushes the model into the views. It runs once the views exist and whenever
 * setProfile swaps the model. getProfile hands out that same live object.
 */
package de.mirorix.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ImageLoaderManager;

import java.util.List;

/**
 * Form for editing the member's profile (a tab of the user area, shown in its edit mode): name,
 * "about me", activities and qualifications.
 */
public class EditMyProfileFragment extends CommunityFragment {

    /**
     * Key under which the model survives recreation.
     */
    private static final String KEY_PROFILE = "profile";

    /**
     * Not null after onCreate, since a missing saved profile is rebuilt from the user.
     */
    private EditProfile mProfile;

    /**
     * These views are null until onCreateView; showProfile returns early while they are missing.
     */
    private EditText mForenameEdit;
    private EditText mLastnameEdit;
    private EditText mAboutMeEdit;
    private ViewGroup mActivityList;
    private ViewGroup mQualificationList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mProfile = savedInstanceState.getParcelable(KEY_PROFILE);
        }
        if (mProfile == null) {
            mProfile = new EditProfile(UserData.getUser());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.community_editmyprofile_fragment, container, false);
        mForenameEdit = (EditText) view.findViewById(R.id.forename_edit);
        mLastnameEdit = (EditText) view.findViewById(R.id.lastname_edit);
        mAboutMeEdit = (EditText) view.findViewById(R.id.aboutme_edit);
        mActivityList = (ViewGroup) view.findViewById(R.id.activity_list_view);
        mQualificationList = (ViewGroup) view.findViewById(R.id.qualification_list_view);
        // mProfile keeps the input; texts the fields restored themselves would overwrite a reloaded profile through the listeners.
        mForenameEdit.setSaveEnabled(false);
        mLastnameEdit.setSaveEnabled(false);
        mAboutMeEdit.setSaveEnabled(false);

        final ImageView userImage = (ImageView) view.findViewById(R.id.user_image);
        final User user = UserData.getUser();
        // The photo is loaded only when the layout has an image view and the user has an image
        // URL.
        if (userImage != null && user != null && user.getImageUrl() != null) {
            ImageLoaderManager.getImageLoaderInstance(getActivity()).displayImage(user.getImageUrl(), userImage);
        }

        view.findViewById(R.id.add_activity_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The live list is passed, so an accepted entry lands directly in the profile.
                askForEntry(R.string.Aktivitaet_hinzufuegen, mProfile.getActivities(), mActivityList);
            }
        });
        view.findViewById(R.id.add_qualification_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForEntry(R.string.Qualifikation_hinzufuegen, mProfile.getQualifications(), mQualificationList);
            }
        });

        // These watchers tie each field to its setter, so typing changes the profile at once.
        mForenameEdit.addTextChangedListener(new TextSetter() {
            @Override
            public void set(String text) {
                mProfile.setFirstname(text);
            }
        });
        mLastnameEdit.addTextChangedListener(new TextSetter() {
            @Override
            public void set(String text) {
                mProfile.setLastname(text);
            }
        });
        mAboutMeEdit.addTextChangedListener(new TextSetter() {
            @Override
            public void set(String text) {
                mProfile.setAboutMe(text);
            }
        });
        // The profile is shown after the watchers are attached, so text set here goes through them
        // as well.
        showProfile();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the model is saved; the fields themselves do not save their text.
        outState.putParcelable(KEY_PROFILE, mProfile);
    }

    /**
     * Replaces the form's content with the profile.
     */
    public void setProfile(EditProfile profile) {
        // A null profile falls back to the logged-in user's data.
        mProfile = profile != null ? profile : new EditProfile(UserData.getUser());
        showProfile();
    }

    /**
     * @return the profile with the current input
     */
    public EditProfile getProfile() {
        return mProfile;
    }

    private void showProfile() {
        // When this is called before the views exist, the profile is shown later by onCreateView.
        if (mForenameEdit == null) {
            return;
        }
        mForenameEdit.setText(mProfile.getFirstname());
        mLastnameEdit.setText(mProfile.getLastname());
        mAboutMeEdit.setText(mProfile.getAboutMe());
        showEntries(mProfile.getActivities(), mActivityList);
        showEntries(mProfile.getQualifications(), mQualificationList);
    }

    private void showEntries(final List<String> entries, final ViewGroup listView) {
        if (listView == null) {
            return;
        }
        // All rows are rebuilt on every call, so the rows always match the list, one row per
        // entry.
        listView.removeAllViews();
        for (final String entry : entries) {
            final LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
            final TextView text = new TextView(getActivity());
            text.setText(entry);
            // A width of 0 with weight 1 lets the text take the rest of the row beside the delete
            // button.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            final ImageButton delete = new ImageButton(getActivity());
            delete.setImageResource(android.R.drawable.ic_menu_delete);
            // A transparent background leaves only the delete icon visible.
            delete.setBackgroundColor(0);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove(Object) drops the first equal string, then the rows are redrawn from
                    // the list.
                    entries.remove(entry);
                    showEntries(entries, listView);
                }
            });
            row.addView(delete);
            listView.addView(row);
        }
    }

    private void askForEntry(int titleResId, final List<String> entries, final ViewGroup listView) {
        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        new AlertDialog.Builder(getActivity()).setTitle(titleResId).setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String entry = input.getText().toString().trim();
                        // Empty input and exact duplicates are ignored. For example, "Ski " is
                        // trimmed to "Ski" and is not added if "Ski" is already in the list.
                        if (entry.length() > 0 && !entries.contains(entry)) {
                            entries.add(entry);
                            showEntries(entries, listView);
                        }
                    }
                }).setNegativeButton(R.string.Abbrechen, null).show();
    }
}
