package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Wrapper of the comments block of a detailed object: {"comments": [...]}.
 */
public class Comments {
	private ArrayList<Comment> comments;

	public Comments() {
	}

	/**
	 * May return null when the block has no list.
	 */
	public ArrayList<Comment> getComments() {
		return comments;
	}
}
