/*
 * Models an avalanche bulletin as a status plus a list of regions, each of which may carry a
 * report with metadata, text details, a danger-level history and a list of dangers. The inner
 * classes are non-static, so each instance belongs to an enclosing AvalancheReport object. A
 * report counts as valid while the current time is before its end time, which is taken from the
 * metadata dates and parsed by DateParser. Dangers can be grouped by begin time for display, and
 * each danger turns its comma-separated exposition codes into a layered compass drawable.
 */
package de.mirorix.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.DateParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AvalancheReport {
	private List<Region> regions;
	private String status;

	public String getStatus() {
		return status;
	}

	public List<Region> getRegions() {
		return regions;
	}

	public class Region {
		private String id; // region id
		private Report report;

		private String parentId;
		private String name;

		public String getId() {
			return id;
		}

		public String getParentId() {
			return parentId;
		}

		public String getName() {
			return name;
		}

		public Report getReport() {
			return report;
		}

		/**
		 * A region with no report is not valid. Neither is one whose end time has passed or could
		 * not be derived.
		 */
		public boolean hasValidReport() {
			return report != null && report.isValid();
		}
	}

	public class Report {
		private Meta meta;
		private Details details;
		private List<History> history;
		private List<Danger> dangers;

		public boolean hasDangers() {
			return dangers != null;
		}

		/**
		 * Groups dangers by begin time in a TreeMap, so keys come out in ascending string order.
		 * Whole-day dangers and those without a begin time all share the empty-string key, which
		 * sorts first. The map is empty when dangers is null.
		 */
		public Map<String, List<Danger>> getDangerMap() {
			Map<String, List<Danger>> dangerMap = new TreeMap<String, List<Danger>>();
			if (hasDangers()) {
				// This is the report's own list, not a copy, so the sort below reorders the
				// dangers field in place.
				List<Danger> dangersSortedByBeginTime = dangers;
				Collections.sort(dangersSortedByBeginTime, new Comparator<Danger>() {
					@Override
					public int compare(Danger d1, Danger d2) {
						return d1.getBeginTime().compareTo(d2.getBeginTime());
					}
				});
				for (Danger danger : dangersSortedByBeginTime) {
					if (dangerMap.containsKey(danger.getBeginTime())) {
						dangerMap.get(danger.getBeginTime()).add(danger);
					} else {
						List<Danger> dangerList = new ArrayList<Danger>();
						dangerList.add(danger);
						dangerMap.put(danger.getBeginTime(), dangerList);
					}
				}
			}

			return dangerMap;
		}

		/**
		 * Returns -1 when dangers is null or empty; for levels 2, 4 and 3 it returns 4.
		 */
		public int getMaxDangerLevel() {
			int maxLevel = -1;
			if (dangers != null) {
				for (Danger danger : dangers) {
					if (maxLevel < danger.dangerLevel) {
						maxLevel = danger.dangerLevel;
					}
				}
			}
			return maxLevel;
		}

		/**
		 * Reads exactly the first five history entries, so history must be non-null and hold at
		 * least five elements, or get throws.
		 */
		public String[] getHistoryStringArray() {
			final String[] internArray = new String[5];
			for (int i = 0; i < internArray.length; i++) {
				internArray[i] = Integer.toString(getHistory().get(i).getDangerLevel());
			}
			return internArray;
		}

		public List<History> getHistory() {
			return history;
		}

		public Details getDetails() {
			return details;
		}

		public Meta getMeta() {
			return meta;
		}

		/**
		 * Returns 0 when meta, its date or validFrom is missing.
		 */
		public long getValidFromMillis() {
			if (meta != null && meta.getDate() != null && meta.getDate().getValidFrom() != null) {
				return DateParser.getDateFromString(meta.getDate().getValidFrom());
			}
			return 0;
		}

		/**
		 * Prefers validTo. Without it, the end is validFrom plus 172800000 ms, which is 48 hours.
		 * With neither date it returns 0, which makes isValid false.
		 */
		public long getValidToMillis() {
			long validTillMillis = 0l;
			if (meta != null && meta.getDate() != null) {
				de.mirorix.objects.Meta.Date date = meta.getDate();
				if (date.getValidTo() != null) {
					validTillMillis = DateParser.getDateFromString(date.getValidTo());
				} else if (date.getValidFrom() != null) {
					validTillMillis = DateParser.getDateFromString(date.getValidFrom()) + 172800000l;
				}
			}
			return validTillMillis;
		}

		/**
		 * Compares wall-clock time with getValidToMillis, so the same report becomes invalid once
		 * that moment passes.
		 */
		public boolean isValid() {
			long now = System.currentTimeMillis();
			long validTill = getValidToMillis();
			return now < validTill;
		}
	}

	public class ReportMeta extends Meta {
		private String validFrom;
		private String validTo;

		public String getValidFrom() {
			return validFrom;
		}

		public String getValidTo() {
			return validTo;
		}
	}

	public class Details {
		public String avalancheDanger;
		private String trend;
		private String highlights;
		private String snowpackStructure;

		public String getHighlights() {
			return highlights;
		}

		public String getTrend() {
			return trend;
		}

		public String getAvalancheDanger() {
			return avalancheDanger;
		}

		public String getSnowpackStructure() {
			return snowpackStructure;
		}
	}

	public class History {

		private boolean detailsAvailable;
		private int dangerLevel;

		public int getDangerLevel() {
			return dangerLevel;
		}

		public boolean isDetailsAvailable() {
			return detailsAvailable;
		}
	}

	public class Danger {
		private String beginTime;
		private boolean isWholeDay;
		private String expositionStr;
		private int dangerLevel;
		private Elevation elevation;

		public String getBeginTime() {
			// Whole-day dangers and null begin times both give an empty string, so callers such as
			// getDangerMap never get null here.
			return !isWholeDay() && beginTime != null ? beginTime : new String("");
		}

		public boolean isWholeDay() {
			return isWholeDay;
		}

		public String getExpositionStr() {
			return this.expositionStr;
		}

		/**
		 * Builds a LayerDrawable whose bottom layer is the blank star, with one more layer for
		 * each recognised exposition; for "nn,sw" it has three layers. Unknown codes add no layer,
		 * and the result is null when expositionStr is null.
		 */
		public Drawable getExpositionDrawable(Context context) {
			LayerDrawable ld = null;
			if (this.expositionStr != null) {
				String[] expo = expositionStr.split(",");
				if (expo.length > 0) {
					List<Drawable> expoDrawables = new ArrayList<Drawable>();
					expoDrawables.add(context.getResources().getDrawable(R.drawable.exposition_star_blanko));
					for (int i = 0; i < expo.length; i++) {
						int drawableId = getExpositionDrawableId(expo[i]);
						if (drawableId != 0) {
							expoDrawables.add(context.getResources().getDrawable(drawableId));
						}
					}

					ld = new LayerDrawable(expoDrawables.toArray(new Drawable[expoDrawables.size()]));
				}
			}

			return ld;
		}

		/**
		 * Matches case-insensitively but without trimming, so " sw" after a comma and space yields
		 * 0, which adds no layer.
		 */
		private int getExpositionDrawableId(String exposition) {
			int result = 0;
			if (exposition.equalsIgnoreCase("nn")) {
				result = R.drawable.exposition_star_nn;
			} else if (exposition.equalsIgnoreCase("no")) {
				result = R.drawable.exposition_star_no;

			} else if (exposition.equalsIgnoreCase("nw")) {
				result = R.drawable.exposition_star_nw;

			} else if (exposition.equalsIgnoreCase("oo")) {
				result = R.drawable.exposition_star_oo;

			} else if (exposition.equalsIgnoreCase("so")) {
				result = R.drawable.exposition_star_so;

			} else if (exposition.equalsIgnoreCase("ss")) {
				result = R.drawable.exposition_star_ss;

			} else if (exposition.equalsIgnoreCase("sw")) {
				result = R.drawable.exposition_star_sw;

			} else if (exposition.equalsIgnoreCase("ww")) {
				result = R.drawable.exposition_star_ww;

			}

			return result;
		}

		public int getDangerLevel() {
			return dangerLevel;
		}

		public Elevation getElevation() {
			return elevation;
		}

	}

	public class Elevation {
		private int begin;
		private int end;

		public int getBegin() {
			return begin;
		}

		public int getEnd() {
			return end;
		}
	}
}
