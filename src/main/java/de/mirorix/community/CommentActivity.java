/*
 * Hosts the flow for writing a new comment. On first creation it builds a Comment from the
 * category and related-object intent extras, adds a CommentBackendFragment, and shows a
 * NewCommentFragment seeded with that comment. The editor's request goes to
 * onCommentCreationRequested, which hands the comment to the backend; the backend answers through
 * onCommentCreationSucceeded or onMessageOccurred. Back or home on the root screen, while the
 * comment has content, asks before discarding. If no user is logged in, CommunityActivity is
 * started for a result, and any result other than OK closes this activity.
 */
package de.mirorix.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import de.mirorix.activities.ActionBarFragmentActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.objects.Comment;
import de.mirorix.utils.Log;

public class CommentActivity extends ActionBarFragmentActivity implements ICommentActionListener {

	public static final String CATEGORY_KEY = "CATEGORY";
	public static final String RELATED_OBJECT_KEY = "RELATED_OBJECT";

	/**
	 * Matched in onActivityResult to recognise the result of the login screen started in onCreate.
	 */
	private static final int REQUEST_CODE_LOGIN = 17;

	private Comment mComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_activity);
		setActionBarTitle(R.string.Bewerten_Kommentieren_Foto);

		// The comment and fragments are still set up below, so the screen is ready if the login
		// succeeds.
		if (!UserData.userLoggedIn()) {
			Intent login = new Intent(this, CommunityActivity.class);
			startActivityForResult(login, REQUEST_CODE_LOGIN);
		}

		// On re-creation only the comment is restored; the fragment manager restores the fragments
		// itself, so adding them again would duplicate them.
		if (savedInstanceState != null) {
			mComment = savedInstanceState.getParcelable("comment");
		} else {
			mComment = new Comment();

			if (getIntent() != null) {
				String categoryId = getIntent().getStringExtra(CATEGORY_KEY);
				// A missing or empty id leaves the comment's own default in place.
				if (categoryId != null && !categoryId.equals("")) {
					mComment.setCategoryId(categoryId);
				}

				String relatedObjectId = getIntent().getStringExtra(RELATED_OBJECT_KEY);
				if (relatedObjectId != null && !relatedObjectId.equals("")) {
					mComment.setRelatedObjectId(relatedObjectId);
				}
			}

			// add backend fragment
			addFragment(new CommentBackendFragment());

			// add NewCommentFragment
			Bundle args = new Bundle();
			args.putParcelable("newcomment", mComment);
			NewCommentFragment newCommentFragment = new NewCommentFragment();
			newCommentFragment.setArguments(args);
			setAsFirstFragment(newCommentFragment);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("comment", mComment);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up event is handled, so one press opens one dialog. With a stacked
		// fragment, or with an empty comment, the default back handling runs instead.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& getSupportFragmentManager().getBackStackEntryCount() == 0 && getComment().hasContent()) {
			// back button was pressed
			handleCanceling();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isHomeMenu(item) && getSupportFragmentManager().getBackStackEntryCount() == 0 && getComment().hasContent()) {
			// home button was pressed
			handleCanceling();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCommentCreationRequested(Comment comment) {
		getBackend().createNewComment(comment);
	}

	@Override
	public void onCommentCreationSucceeded() {
		Toast.makeText(this, R.string.Die_Daten_wurden_erfolgreich_gesendet_, Toast.LENGTH_LONG).show();
		// getCallingActivity is non-null only when the activity was started for a result, so the
		// result code is set just in that case.
		if (getCallingActivity() != null) {
			// set return code for caller
			setResult(RESULT_OK, null);
		}
		finish();
	}

	@Override
	public void onMessageOccurred(ApiRequestTask.IMessage message) {
		createAndShowDialog(message.getResourceIdentifier());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelling or failing the login gives a non-OK result, and the comment screen cannot be
		// used without community access.
		if (requestCode == REQUEST_CODE_LOGIN && resultCode != RESULT_OK) {
			Log.d(getClass(), "No community access -> close comment activity");
			finish();
		}
	}

	/**
	 * While the editor fragment is resumed, it holds the user's current input; otherwise the
	 * activity's saved copy is used.
	 */
	private Comment getComment() {
		NewCommentFragment fragment = getFragment(NewCommentFragment.class);
		if (fragment != null && fragment.isResumed()) {
			return fragment.getComment();
		} else {
			return mComment;
		}
	}

	// Helper Methods
	private void handleCanceling() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed without a choice. "Ja" finishes the activity and drops
		// the input, while "Nein" only closes the dialog.
		builder.setTitle(R.string.Eingabe_abbrechen).setMessage(R.string.Sollen_die_eingegebenen_Daten_wirklich_verworfen_werden_)
				.setCancelable(false).setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				}).setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns the backend fragment that was added on first creation.
	 */
	private CommentBackendFragment getBackend() {
		return getFragment(CommentBackendFragment.class);
	}
}
