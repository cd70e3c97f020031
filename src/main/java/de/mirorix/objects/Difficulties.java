package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Wrapper of the difficulties block of a detailed tour: {"difficulties": [{"type", "value"}]}.
 */
public class Difficulties {
	private ArrayList<Difficulty> difficulties;

	public Difficulties() {
	}

	/**
	 * May return null when the block has no list.
	 */
	public ArrayList<Difficulty> getDifficulties() {
		return difficulties;
	}
}
