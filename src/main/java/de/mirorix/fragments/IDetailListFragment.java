package de.mirorix.fragments;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.comparators.TourOrPoiAlphabetComparator;
import de.mirorix.comparators.TourOrPoiDateComparator;
import de.mirorix.comparators.TourOrPoiDistanceComparator;
import de.mirorix.comparators.TourOrPoiValueComparator;
import de.mirorix.objects.Category;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Contract for detail list tabs: tab types with their captions and sort order, plus the data
 * callbacks.
 */
public interface IDetailListFragment {
	
	/**
	 * Tabtypen werden zum Kategorisieren der einzelnen Tabs benoetigt.
	 * Jeder Typ haelt die Resource ID der Beschriftung des Tabs.
	 */
	public enum DetailListTabType { 
		
		ALPHABET(R.string.Alphabet), 
		MAP(R.string.Karte), 
		DISTANCE(R.string.Entfernung), 
		DURATION(R.string.Dauer), 
		RANKING(R.string.Qualitaet),
		LENGTH(R.string.Strecke),
		DIFFICULTY(R.string.Schwierigkeit),
		DEPTHOFSNOW(R.string.Schneehoehe),
		LASTSNOWFALL(R.string.Letzter_Schneefall), 
		DATE(R.string.Datum),
		PRICE(R.string.Preis), 
		AR(R.string.Live_Ansicht), 
		/**
		 * TEMPORARY has caption id 0, which is no resource, so its caption must not be resolved.
		 */
		TEMPORARY(0);
		
		//Beschriftung des Tabs 
		private int mCaptionResId;
		
		private DetailListTabType(int captionResId) {
			mCaptionResId = captionResId;
		}
		
		/**
		 * Liefert den zum uebergebenen String (aus AlpBuilder) zugehoerigen
		 * DetailListTabType zurueck, oder null, wenn es keinen gibt.
		 * @param key
		 */
		public static DetailListTabType fromAlpBuilderKey(String key) {
			// Stays null when the key cannot be mapped.
			DetailListTabType type = null;
			try {
				// Locale.US keeps the upper-casing independent of the device locale; under a
				// Turkish locale "i" would not become "I". A null key or unknown name throws, is
				// caught and logged, and gives null.
				type = DetailListTabType.valueOf(key.toUpperCase(Locale.US));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return type;
		}
		
		/**
		 * Liefert fuer den DetailListTabType die Resource ID
		 * der Beschriftung des Tabs.
		 */
		public int getCaptionResId() {
			return mCaptionResId;
		}
		
		
		/**
		 * Liefert fuer den DetailListTabType den entsprechenden Komparator
		 * zum Sortieren der Daten in den einzelnen Tabs zurueck.
		 */
		public Comparator<TourOrPoi> getComparator() {
			// MAP, AR and TEMPORARY have no case and get null, so callers must check before
			// sorting.
			Comparator<TourOrPoi> comparator = null;
			
			switch (this) {
			case ALPHABET:
				comparator = new TourOrPoiAlphabetComparator();
				break;
			case DISTANCE:
				comparator = new TourOrPoiDistanceComparator();
				break;
			case DURATION:
				comparator = TourOrPoiValueComparator.createTimeComparator();
				break;
			case RANKING:
				comparator = TourOrPoiValueComparator.createRankingComparator();
				break;
			case LENGTH:
				comparator = TourOrPoiValueComparator.createLengthComparator();
				break;
			case DIFFICULTY:
				comparator = TourOrPoiValueComparator.createDifficultyComparator();
				break;
			case DEPTHOFSNOW:
				comparator = TourOrPoiValueComparator.createDepthOfSnowComparator();
				break;
			case LASTSNOWFALL:
				comparator = TourOrPoiDateComparator.createLastSnowFallComparator();
				break;
			case DATE:
				comparator = TourOrPoiDateComparator.createDayOfInspectionComparator();
				break;
			case PRICE:
				comparator = TourOrPoiValueComparator.createPriceComparator();;
				break;
			}
			
			return comparator;
		}
	};

	/** Schluessel fuer den Tab, der beim Herstellen der View gesetzt werden soll.
	  */
	public static final String BUNDLE_KEY_TABTYPE = "IDetailListFragment-tabtype";
	
	/**
	 * Mit dieser Konstante kann bestimmt werden, ob nach dem Darstellen der Liste
	 * wieder an den selektierten Eintrag gesprungen werden soll oder nicht. Ist 
	 * dieser Wert "false", so wird nicht auf den selektierten Punkt gesprungen und
	 * die Liste immer ganz oben dargestellt.
	 */
	public static final String BUNDLE_KEY_RESET_LISTPOSITION = "IDetailListFragment-resetListPosition";
	
	
	
	/**
	 * Liefert den Typ der Liste zurueck
	 */
	public DetailListTabType getTabType();
	
	/**
	 * Callback, wenn die Daten des TabTypes vollständig geladen wurden.
	 */
	public void onLoadingCompleted();
	
	/**
	 * Callback, wenn neue Daten den Tab(s) hinzugefügt werden.
	 * 
	 * @param oldItems	Liste mit den Objekten, die vorher schon in dem Tab standen.
	 * @param newItems	Liste mit den zusätzlichen Objekten, die dem Tab hinzugefügt wurden.
	 */
	public void onDetailListElementsAdded(Collection<? extends TourOrPoi> oldItems, Collection<? extends TourOrPoi> newItems);
	
	/**
	 * Callback, wenn  Daten des Tab(s) entfernt werden.
	 * 
	 * @param oldItems	Liste mit den Objekten, die vorher in dem Tab standen.
	 * @param removedItems	Liste mit den Objekten, die gelöscht wurden.
	 */
	public void onDetailListElementsRemoved(Collection<? extends TourOrPoi> oldItems, Collection<? extends TourOrPoi> removedItems);
	
	/**
	 * Callback, wenn ein neues Element zu den Daten des Tab(s) hinzugefügt wurde.
	 * 
	 * @param oldItems	Liste mit den Objekten, die vorher in dem Tab standen.
	 * @param addedItem	Neues angelegtes Element.
	 */
	public void onDetailListElementAdded(Collection<? extends TourOrPoi> oldItems, TourOrPoi addedItem);
	
	/**
	 * Callback, wenn ein Element aus den Daten des Tab(s) entfernt wurde.
	 * 
	 * @param oldItems	Liste mit den Objekten, die vorher in dem Tab standen.
	 * @param removedItem	Gelöschtes Element.
	 */
	public void onDetailListElementRemoved(Collection<? extends TourOrPoi> oldItems, TourOrPoi removedItem);
	
	/**
	 * Callback, wenn die aktuelle Liste der angezeigten Daten eines Tabs geloescht wurde.
	 */
	public void onDetailListElementsCleared();
	
	/**
	 * Callback, wenn die Suchergebnisse zur Verfuegung gestellt werden. Nur im aktiven 
	 * Tab ausfuehren!
	 * @param searchResult Suchergebnisse
	 */
	public void onDetailListSearchResult(Collection<? extends TourOrPoi> searchResult);
	
	/**
	 * Callback, wenn die Suchergebnisse geloescht werden, das Listing aber noch dargestellt
	 * werden soll. Nur im aktiven Tab ausfuehren!
	 */
	public void onDetailListSearchResultCleared(Collection<? extends TourOrPoi> items);
	
	/**
	 * Callback, wenn eine neue Kategorie (thematische Sicht) gewaehlt wurde
	 * @param categories Liste der zu der Kategorie zugehoerigen Unterkategorien
	 * @param treeType Typ des Kategoriebaums
	 */
	public void onCategoryObjectsLoaded(List<Category> categories, TreeType treeType);
}
