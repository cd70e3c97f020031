/*
 * Retained, view-less fragment that submits comments on behalf of its host activity, which must
 * implement ICommentActionListener. createNewComment either reports missing data or starts a
 * CommunityRequestTask. That task's message listener updates the cached comment count and forwards
 * success or failure to the host. Because the instance survives activity re-creation, onDetach
 * hides the running task's progress and detaches it. onAttach then reattaches the task to the new
 * activity, showing progress again if it is still running, or applying a result that finished
 * meanwhile.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.objects.Comment;

public class CommentBackendFragment extends Fragment {

	// listeners
	private ICommentActionListener mListener;
	private ApiRequestTask.IMessageListener mMessageListener;

	// active objects
	private CommunityRequestTask mRequestTask;
	private CommunityApi mApi;
	private Activity mActivity;

	public CommentBackendFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps mRequestTask and mMessageListener alive across configuration changes, so a request
		// in flight is not lost when the activity is re-created.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Fails fast with a clear message if the host activity does not implement the callback
			// interface.
			mListener = (ICommentActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ICommentActionListener");
		}

		mActivity = activity;
		mApi = new CommunityApi(activity);
		if (mRequestTask != null) {
			mRequestTask.attach(activity, mApi, mMessageListener);
			switch (mRequestTask.getStatus()) {
			case RUNNING:
				mRequestTask.showProgress();
				break;
			case FINISHED:
				mRequestTask.applyResult();
				// Cleared after applying, so the same result is not applied again on a later
				// attach.
				mRequestTask = null;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onDetach() {
		mListener = null;

		// hide dialog immediately
		if (mRequestTask != null) {
			mRequestTask.hideProgress();
			mRequestTask.detach();
		}
		super.onDetach();
	}

	// Facade methods
	public void createNewComment(Comment comment) {
		// A comment without content never reaches the network; the host gets COMMENT_MISSING_DATA
		// instead.
		if (!comment.hasContent()) {
			if (mListener != null) {
				mListener.onMessageOccurred(CommunityMessage.COMMENT_MISSING_DATA);
			}
		} else {
			mMessageListener = new ApiRequestTask.IMessageListener() {
				@Override
				public void onMessageOccurred(ApiRequestTask.IMessage message) {
					if (message.equals(CommunityMessage.COMMENT_SUCCESS)) {
						// The cached counter is only touched when user data has been loaded, so
						// the success path works without a loaded user.
						if (UserData.userDataLoaded()) {
							UserData.getUser().increaseCommentsCount();
						}
						if (mListener != null) {
							mListener.onCommentCreationSucceeded();
						}
					} else {
						if (mListener != null) {
							mListener.onMessageOccurred(message);
						}
					}
				}
			};
			mRequestTask = new CommunityRequestTask(mActivity, mApi, mMessageListener);
			mRequestTask.enableProgressDialog(R.string.Wird_gesendet____);
			mRequestTask.sendComment(comment);
		}
	}

}
