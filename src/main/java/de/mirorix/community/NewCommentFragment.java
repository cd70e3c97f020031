/*
 * Edits one Comment for an ICommentActionListener activity. The comment comes from the saved
 * state, else from the "newcomment" argument, else it is a new empty one; its description and
 * rating fill the form. Field listeners write each change into mComment, and getComment copies the
 * fields in once more before returning it. The "Send" menu item passes that comment to the
 * listener, and onSaveInstanceState parcels it under the same key, so the input survives a
 * recreate.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.Comment;

/**
 * Input of a rating and a comment about an object (argument "newcomment"). "Send" in the action
 * bar hands the comment to the ICommentActionListener host.
 */
public class NewCommentFragment extends Fragment {

    public static final String KEY_COMMENT = "newcomment";

    private Comment mComment;
    private EditText mDescriptionEdit;
    private RatingBar mRatingBar;
    private ICommentActionListener mListener;

    public NewCommentFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity implementing the interface becomes the listener; with any other host,
        // Send does nothing.
        if (activity instanceof ICommentActionListener) {
            mListener = (ICommentActionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment holds no reference to an activity it has left; Send is then
        // ignored.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the "Send" item would not be added to the action bar.
        setHasOptionsMenu(true);
        // Saved state takes priority over the argument because it holds the input as it was when
        // saved.
        if (savedInstanceState != null) {
            mComment = savedInstanceState.getParcelable(KEY_COMMENT);
        } else if (getArguments() != null) {
            mComment = getArguments().getParcelable(KEY_COMMENT);
        }
        // From here on mComment is never null, which onCreateView and getComment rely on.
        if (mComment == null) {
            mComment = new Comment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.comment_newcomment_fragment, container, false);
        mDescriptionEdit = (EditText) view.findViewById(R.id.comment_description_edit);
        mRatingBar = (RatingBar) view.findViewById(R.id.comment_rating_bar);

        // The fields are filled before the listeners are attached, so this initial fill does not
        // pass through them.
        mDescriptionEdit.setText(mComment.getDescription());
        mRatingBar.setRating(mComment.getAssessment());

        mDescriptionEdit.addTextChangedListener(new TextSetter() {
            @Override
            public void set(String text) {
                mComment.setDescription(text);
            }
        });
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Math.round turns a fractional rating into a whole number, for example 3.5 into 4
                // and 2.4 into 2.
                mComment.setAssessment(Math.round(rating));
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final MenuItem send = menu.add(Menu.NONE, R.id.send_menu_item, Menu.NONE, R.string.Senden);
        send.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_menu_item) {
            if (mListener != null) {
                mListener.onCommentCreationRequested(getComment());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_COMMENT, getComment());
    }

    /**
     * @return the comment with the current input
     */
    public Comment getComment() {
        // Before onCreateView the views are null, and the comment is returned as it stands.
        if (mDescriptionEdit != null) {
            mComment.setDescription(mDescriptionEdit.getText().toString());
        }
        if (mRatingBar != null) {
            mComment.setAssessment(Math.round(mRatingBar.getRating()));
        }
        return mComment;
    }
}
