/*
 * Lists selectable regions, each pairing an id string with a display name read from string
 * resources when the enum is initialised. getById maps an id back to its constant, and
 * getSkiRegions returns a fixed subset of six. The two icon methods give drawables for exactly
 * that subset and 0 for every other constant. RegionAll has a null id, so getById never returns
 * it.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

public enum RegionType {
    /**
     * RegionAll carries a null id, so getId returns null for it and code using ids must accept
     * that.
     */
    RegionAll(null, R.string.Alle_auswaehlen), RegionGermany("1022089", R.string.Deutschland), RegionAustria(
            "1022094", R.string.Oesterreich), RegionSwitzerland("1037953", R.string.Schweiz), RegionFrance("1009601",
            R.string.Frankreich), RegionItaly("1009470", R.string.Italien), RegionLiechtenstein("1027473",
            R.string.Liechtenstein), RegionBelgium("1037035", R.string.Belgien), RegionDenmark("1020312",
            R.string.Daenemark), RegionGreatBritain("1026662", R.string.Grossbritannien), RegionIreland("1022091",
            R.string.Irland), RegionCanada("1009186", R.string.Kanada), RegionLuxemburg("1019187", R.string.Luxemburg), RegionNewZealand(
            "1037019", R.string.Neuseeland), RegionNetherlands("1019247", R.string.Niederlande), RegionNorway("1019122",
            R.string.Norwegen), RegionPoland("1011270", R.string.Polen), RegionPortugal("1607060", R.string.Portugal), RegionRomania(
            "1036991", R.string.Rumaenien), RegionSweden("1019248", R.string.Schweden), RegionSlovakia("1019188",
            R.string.Slowakei), RegionSpain("1029134", R.string.Spanien),
    RegionCzechRepublic("1044125", R.string.Tschechien),RegionHungary("1009922", R.string.Ungarn), 
    RegionChile("1019115",R.string.Chile), RegionUsa("1025843",R.string.USA);

    private String mId;
    private String mName;

    private RegionType(String id, int nameResId) {
        this.mId = id;
        // The name is resolved once, when the enum class is initialised, and then stored, so
        // MyApplication must be able to serve resources before RegionType is first used.
        this.mName = MyApplication.getStringValue(nameResId);
    }

    public static List<RegionType> getSkiRegions() {
        // A new list is built on each call, so callers may change it freely; its order differs
        // from declaration order.
        ArrayList<RegionType> result = new ArrayList<RegionType>();
        result.add(RegionGermany);
        result.add(RegionFrance);
        result.add(RegionAustria);
        result.add(RegionItaly);
        result.add(RegionSwitzerland);
        result.add(RegionLiechtenstein);
        return result;
    }

    /**
     * Linear search; a null id or an id matching no constant returns null. The non-null ids are
     * all distinct, so the first match is the only one, e.g. "1009470" yields RegionItaly.
     */
    public static RegionType getById(String id) {
        if (id != null) {
            for (RegionType current : RegionType.values()) {
                if (id.equals(current.getId())) {
                    return current;
                }
            }
        }
        return null;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Only the six regions from getSkiRegions get a drawable; all others, RegionAll included, get
     * 0.
     */
    public int getIconResId() {
        switch (this) {
        case RegionAustria:
            return R.drawable.ic_country_austria;
        case RegionGermany:
            return R.drawable.ic_country_germany;
        case RegionLiechtenstein:
            return R.drawable.ic_country_liechtenstein;
        case RegionItaly:
            return R.drawable.ic_country_italy;
        case RegionSwitzerland:
            return R.drawable.ic_country_switzerland;
        case RegionFrance:
            return R.drawable.ic_country_france;
        default:
            return 0;
        }
    }

    /**
     * Same six-region coverage as getIconResId, using flag drawables; 0 means none.
     */
    public int getFlagIconResId() {
        switch (this) {
        case RegionAustria:
            return R.drawable.btn_flag_austria;
        case RegionGermany:
            return R.drawable.btn_flag_germany;
        case RegionLiechtenstein:
            return R.drawable.btn_flag_liechtenstein;
        case RegionItaly:
            return R.drawable.btn_flag_italy;
        case RegionSwitzerland:
            return R.drawable.btn_flag_swiss;
        case RegionFrance:
            return R.drawable.btn_flag_france;
        default:
            return 0;
        }
    }
}
