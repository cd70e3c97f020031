/*
 * Enumerates the kinds of basket a saved item can belong to, each with a string id, a name
 * resource and an icon resource. It offers lookup by id plus fixed groupings that decide which
 * baskets are listed and which may be synced. Any id that matches no constant maps to CUSTOM.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.Limes.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum BasketType {
	/**
	 * CUSTOM is the only constant with 0 as its name resource.
	 */
	MEMOS("default", R.string.Merkzettel, R.drawable.iconnav_btn_merkzettel), TODO("planned", R.string.Moechte_ich_noch_machen, R.drawable.iconnav_btn_tour_todo), DONE("done", R.string.Habe_ich_schon_gemacht, R.drawable.iconnav_btn_tour_done), MYMAP("mymap", R.string.Meine_Karte, R.drawable.iconnav_btn_karte), RECENT("recent", R.string.Zuletzt_angesehen, R.drawable.iconnav_btn_merkzettel), CUSTOM("custom", 0, R.drawable.iconnav_btn_merkzettel), MYCONTENT("mycontent", R.string.Eigene_Inhalte, R.drawable.iconnav_btn_meine_tracks), MYTRACKS("mytracks", R.string.Meine_Tracks, R.drawable.iconnav_btn_meine_tracks),

	/**
	 * These three use the two-argument constructor and so get icon resource 0.
	 */
	MYTOURS("mytours", R.string.Eigene_Touren), MYCOMMENTS("mycomments", R.string.Eigene_Kommentare), MYCONDITIONS("myconditions", R.string.Eigene_aktuelle_Bedingungen);

	private String mId;
	private int mNameResId;
	private int mIconResId;

	private BasketType(String id, int nameResId) {
		this(id, nameResId, 0);
	}

	private BasketType(String id, int nameResId, int iconResId) {
		mId = id;
		mNameResId = nameResId;
		mIconResId = iconResId;
	}

	/**
	 * Compares the id against every constant except CUSTOM, so "custom" itself, null and any
	 * unknown id all count as custom.
	 */
	public static boolean isCustom(String id) {
		for (BasketType bt : defaultBaskets()) {
			if (bt.getId().equals(id)) {
				return false;
			}
		}

		return true;
	}

	public static boolean allowSync(String id) {
		return isCustom(id) ? true : Arrays.asList(defaultWebBaskets()).contains(BasketType.getById(id));
	}

	/**
	 * Linear search over values(); unmatched ids, null included, fall back to CUSTOM rather than
	 * null.
	 */
	public static BasketType getById(String id) {
		for (BasketType bt : values()) {
			if (bt.getId().equals(id)) {
				return bt;
			}
		}

		return CUSTOM;
	}

	public static BasketType[] defaultWebBaskets() {
		return new BasketType[] { MEMOS, DONE, TODO, MYMAP };
	}

	/**
	 * This method and the list methods below each return a new mutable ArrayList, so a caller's
	 * changes do not affect later calls.
	 */
	public static List<BasketType> visibleFavoriteBaskets() {
		List<BasketType> basketMap = new ArrayList<BasketType>();
		basketMap.addAll(Arrays.asList(new BasketType[] { MEMOS, MYCONTENT, RECENT, DONE, TODO, CUSTOM }));
		return basketMap;
	}

	public static List<BasketType> defaultMemoBaskets() {
		List<BasketType> basketMap = new ArrayList<BasketType>();
		basketMap.addAll(Arrays.asList(new BasketType[] { MEMOS, DONE, TODO }));
		return basketMap;
	}

	public static List<BasketType> extraMemoBaskets() {
		List<BasketType> basketMap = new ArrayList<BasketType>();
		basketMap.addAll(Arrays.asList(new BasketType[] { DONE, TODO, CUSTOM }));
		return basketMap;
	}

	public static List<BasketType> defaultBaskets() {
		List<BasketType> basketMap = new ArrayList<BasketType>();
		basketMap.addAll(Arrays.asList(BasketType.values()));
		basketMap.remove(CUSTOM);
		return basketMap;
	}

	public String getId() {
		return this.mId;
	}

	public int getNameResId() {
		return this.mNameResId;
	}

	public int getIconResId() {
		return this.mIconResId;
	}
}
