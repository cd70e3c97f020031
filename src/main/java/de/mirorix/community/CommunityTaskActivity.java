package de.mirorix.community;

import de.mirorix.activities.ActionBarFragmentActivity;
import de.mirorix.api.ApiRequestTask;

/**
 * An activity of the community that runs one CommunityRequestTask at a time: a new task detaches
 * the one before, and the task is detached when the activity is destroyed.
 */
abstract class CommunityTaskActivity extends ActionBarFragmentActivity {

    protected CommunityRequestTask mTask;

    @Override
    protected void onDestroy() {
        if (mTask != null) {
            mTask.detach();
        }
        super.onDestroy();
    }

    /**
     * A task of this activity reporting to the listener, with a progress dialog of the text unless
     * it is 0. The task so far is detached; the caller keeps the new one in mTask.
     */
    protected CommunityRequestTask newTask(CommunityApi api, int progressResId, ApiRequestTask.IMessageListener listener) {
        if (mTask != null) {
            mTask.detach();
        }
        final CommunityRequestTask task = new CommunityRequestTask(this, api, listener);
        if (progressResId != 0) {
            task.enableProgressDialog(progressResId);
        }
        return task;
    }
}
