package de.mirorix.objects;

/**
 * A JSON element that only holds an id, e.g. {"id": "123"}.
 */
public class Id {
	private String id;

	public Id() {
	}

	public Id(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
