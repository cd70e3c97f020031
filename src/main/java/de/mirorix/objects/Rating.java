package de.mirorix.objects;

/**
 * Rating block of a tour from the web: difficulty, condition, technique, landscape and experience
 * (author ratings) plus the community rating and its count.
 */
public class Rating {
	private int difficulty;
	private int condition;
	private int technique;
	private int landscape;
	private int qualityOfExperience;
	private float communityRating;
	private String communityRatingCount;

	public Rating() {
	}

	public int getDifficulty() {
		return difficulty;
	}

	public int getCondition() {
		return condition;
	}

	public int getTechnique() {
		return technique;
	}

	public int getLandscape() {
		return landscape;
	}

	public int getQualityOfExperience() {
		return qualityOfExperience;
	}

	public float getCommunityRating() {
		return communityRating;
	}

	public String getCommunityRatingCount() {
		return communityRatingCount;
	}
}
