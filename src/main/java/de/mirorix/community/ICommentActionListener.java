package de.mirorix.community;

import de.mirorix.api.ApiRequestTask;
import de.mirorix.objects.Comment;

/**
 * Host of the comment screens: creates the comment and hears about its outcome.
 */
public interface ICommentActionListener {

    void onCommentCreationRequested(Comment comment);

    void onCommentCreationSucceeded();

    void onMessageOccurred(ApiRequestTask.IMessage message);
}
