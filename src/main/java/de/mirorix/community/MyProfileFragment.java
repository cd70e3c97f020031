/*
 * Shows the member's profile from UserData as a vertical column of TextViews built in code inside
 * a ScrollView, and offers an "Edit" action that asks mListener to switch to edit mode.
 * showProfile rebuilds the column; onResume calls it each time the fragment comes back to the
 * foreground. Because it empties mContent first, repeated calls never stack entries. With no
 * loaded user the column stays empty.
 */
package de.mirorix.community;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.DimensionUtils;

/**
 * Read-only view of the member's profile (a tab of the user area). "Edit" switches the user
 * area into its edit mode.
 */
public class MyProfileFragment extends CommunityFragment {

    /**
     * Menu id derived from Menu.FIRST; onOptionsItemSelected matches taps against this value.
     */
    private static final int MENU_EDIT = Menu.FIRST + 1;

    private LinearLayout mContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final ScrollView scrollView = new ScrollView(context);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        // 12 dp converted to pixels for the device density, used on all four sides of the column.
        final int padding = DimensionUtils.dpToPx(context, 12);
        mContent.setPadding(padding, padding, padding, padding);
        // MATCH_PARENT width and WRAP_CONTENT height let the column grow with its entries, so the
        // scroll view can scroll it.
        scrollView.addView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showProfile();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final MenuItem edit = menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.Bearbeiten);
        edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EDIT) {
            if (mListener != null) {
                mListener.onEditProfileRequest();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the profile of UserData again (after it was edited).
     */
    public void showProfile() {
        // showProfile can be called before onCreateView has built mContent or after the fragment
        // has left its activity; in both cases it returns without doing anything.
        if (mContent == null || getActivity() == null) {
            return;
        }
        // Cleared before the user check, so a missing user leaves an empty column rather than an
        // old profile.
        mContent.removeAllViews();
        final User user = UserData.getUser();
        if (user == null) {
            return;
        }
        addText(user.getName(), 22);
        addText(user.getEmail(), 14);
        // getAboutMe returns "" instead of null, so a length check is enough; a heading and its
        // text appear only when there is content.
        if (user.getAboutMe().length() > 0) {
            addText(getString(R.string.Ueber_mich), 18);
            addText(user.getAboutMe(), 16);
        }
        if (!user.getActivities().isEmpty()) {
            addText(getString(R.string.Aktivitaeten), 18);
            // A list such as ["Hiking", "Skiing"] becomes the single line "Hiking, Skiing".
            addText(TextUtils.join(", ", user.getActivities()), 16);
        }
        if (!user.getQualifications().isEmpty()) {
            addText(getString(R.string.Qualifikationen), 18);
            addText(TextUtils.join(", ", user.getQualifications()), 16);
        }
        // The three counters are always shown, even when they are 0.
        addText(getString(R.string.Kommentare) + ": " + user.getCommentsCount(), 16);
        addText(getString(R.string.Aktuelle_Bedingungen) + ": " + user.getConditionsCount(), 16);
        addText(getString(R.string.Eigene_Touren) + ": " + user.getToursCount(), 16);
    }

    private void addText(String text, int sizeSp) {
        // getEmail can return null, since User gives it no default; such text is skipped rather
        // than shown as an empty row.
        if (text == null) {
            return;
        }
        // Uses the activity as the context; the guard in showProfile ensures it is present when
        // called from there.
        final TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        final int padding = DimensionUtils.dpToPx(getActivity(), 4);
        textView.setPadding(0, padding, 0, padding);
        mContent.addView(textView);
    }
}
