/*
 * Holds one tour's climbing data, filled one field at a time through setters. The text getters
 * pass stored values through nullIfBlank, so an empty or whitespace-only string reads as null
 * everywhere. hasValues builds on those getters, on positive durations, on exposition and the risk
 * number, and on the two BelayProperties objects, which are created together with this object. The
 * flat belay setters write into those two objects, so callers never handle BelayProperties when
 * filling the data.
 */
package de.mirorix.objects;

/**
 * Climbing details of a tour (wall height, rope length, belays, join point, climbing length,
 * descent, exposition, risk potential ...), built from the flat fields of the web object.
 * Lengths are metres given as text, durations are minutes.
 */
public class Mountaineering {
	private String wallHeight;
	private String ropelength;
	private String longExtender;
	private String joinPointMeter;
	/**
	 * Durations count as set only when above zero: hasValues ignores 0 and negative values alike.
	 */
	private int joinPointDuration;
	private String climbingLengthMeter;
	private int climbingLengthDuration;
	private String descentMeter;
	private int descentDuration;
	private String dayOfInspection;
	private String firstAscent;
	private String creatorMaintainer;
	private Exposition exposition;
	private RiskPotential riskPotential;
	/**
	 * Created eagerly so that the flat belay setters and hasValues can call into them without a
	 * null check; belay stations and intermediate belays each get their own instance.
	 */
	private BelayProperties belayStationProperties = new BelayProperties();
	private BelayProperties intermediateBelayProperties = new BelayProperties();

	public Mountaineering() {
	}

	/**
	 * Trims only for the test, never in the result: "  " becomes null, but " 12 " comes back as "
	 * 12 " with its spaces.
	 */
	private static String nullIfBlank(String value) {
		return (value == null || value.trim().length() == 0) ? null : value;
	}

	/**
	 * True when any climbing value is set; the day of inspection alone does not count.
	 */
	public boolean hasValues() {
		// Uses the getters rather than the fields, so blank text does not count. For example,
		// wallHeight "  " with every other value unset gives false, while descentDuration 15 alone
		// gives true.
		return getWallHeight() != null || getRopelength() != null || getLongExtender() != null
				|| getJoinPointMeter() != null || joinPointDuration > 0 || getClimbingLengthMeter() != null
				|| climbingLengthDuration > 0 || getDescentMeter() != null || descentDuration > 0
				|| getFirstAscent() != null || getCreatorMaintainer() != null || exposition != null
				|| getRiskPotentialNumber() != null || belayStationProperties.hasValue()
				|| intermediateBelayProperties.hasValue();
	}

	public String getWallHeight() {
		return nullIfBlank(wallHeight);
	}

	public void setWallHeight(String wallHeight) {
		this.wallHeight = wallHeight;
	}

	public String getRopelength() {
		return nullIfBlank(ropelength);
	}

	public void setRopelength(String ropelength) {
		this.ropelength = ropelength;
	}

	public String getLongExtender() {
		return nullIfBlank(longExtender);
	}

	public void setLongExtender(String longExtender) {
		this.longExtender = longExtender;
	}

	public String getJoinPointMeter() {
		return nullIfBlank(joinPointMeter);
	}

	public void setJoinPointMeter(String joinPointMeter) {
		this.joinPointMeter = joinPointMeter;
	}

	public int getJoinPointDuration() {
		return joinPointDuration;
	}

	public void setJoinPointDuration(int joinPointDuration) {
		this.joinPointDuration = joinPointDuration;
	}

	public String getClimbingLengthMeter() {
		return nullIfBlank(climbingLengthMeter);
	}

	public void setClimbingLengthMeter(String climbingLengthMeter) {
		this.climbingLengthMeter = climbingLengthMeter;
	}

	public int getClimbingLengthDuration() {
		return climbingLengthDuration;
	}

	public void setClimbingLengthDuration(int climbingLengthDuration) {
		this.climbingLengthDuration = climbingLengthDuration;
	}

	public String getDescentMeter() {
		return nullIfBlank(descentMeter);
	}

	public void setDescentMeter(String descentMeter) {
		this.descentMeter = descentMeter;
	}

	public int getDescentDuration() {
		return descentDuration;
	}

	public void setDescentDuration(int descentDuration) {
		this.descentDuration = descentDuration;
	}

	public String getDayOfInspection() {
		return nullIfBlank(dayOfInspection);
	}

	public void setDayOfInspection(String dayOfInspection) {
		this.dayOfInspection = dayOfInspection;
	}

	public String getFirstAscent() {
		return nullIfBlank(firstAscent);
	}

	public void setFirstAscent(String firstAscent) {
		this.firstAscent = firstAscent;
	}

	public String getCreatorMaintainer() {
		return nullIfBlank(creatorMaintainer);
	}

	public void setCreatorMaintainer(String creatorMaintainer) {
		this.creatorMaintainer = creatorMaintainer;
	}

	/**
	 * In hasValues an exposition counts as soon as it is non-null; its contents are not inspected.
	 */
	public Exposition getExposition() {
		return exposition;
	}

	public void setExposition(Exposition exposition) {
		this.exposition = exposition;
	}

	public void setRiskPotential(RiskPotential riskPotential) {
		this.riskPotential = riskPotential;
	}

	/**
	 * null without a risk potential.
	 */
	public String getRiskPotentialNumber() {
		// A risk potential whose number is blank also yields null, so hasValues treats it the same
		// as no risk potential at all.
		return riskPotential != null ? nullIfBlank(riskPotential.getNumber()) : null;
	}

	public BelayProperties getBelayStationProperties() {
		return belayStationProperties;
	}

	public BelayProperties getIntermediateBelayProperties() {
		return intermediateBelayProperties;
	}

	/**
	 * Each of these setters changes one flag on the shared belay-station instance, so the value
	 * shows up at once through getBelayStationProperties.
	 */
	public void setBelayStationDrillingBolt(boolean value) {
		belayStationProperties.setDrillingBolt(value);
	}

	public void setBelayStationMobileSafetyAgent(boolean value) {
		belayStationProperties.setMobileSafetyAgent(value);
	}

	public void setBelayStationNormalBolt(boolean value) {
		belayStationProperties.setNormalBolt(value);
	}

	public void setBelayStationRedirectionRoping(boolean value) {
		belayStationProperties.setRedirectionRoping(value);
	}

	/**
	 * These four setters write to the intermediate-belay instance and never touch the
	 * belay-station one.
	 */
	public void setIntermediateBelayDrillingBolt(boolean value) {
		intermediateBelayProperties.setDrillingBolt(value);
	}

	public void setIntermediateBelayMobileSafetyAgent(boolean value) {
		intermediateBelayProperties.setMobileSafetyAgent(value);
	}

	public void setIntermediateBelayNormalBolt(boolean value) {
		intermediateBelayProperties.setNormalBolt(value);
	}

	/**
	 * The sporadic-bolt flag is only set on intermediate belays, while redirection roping is only
	 * set on belay stations.
	 */
	public void setIntermediateBelaySporadicBolt(boolean value) {
		intermediateBelayProperties.setSporadicBolt(value);
	}
}
