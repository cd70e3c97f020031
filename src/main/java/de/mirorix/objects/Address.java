package de.mirorix.objects;

/**
 * Postal address of a POI as delivered by the API (street, house number, zip code, town).
 */
public class Address {
	private String street;
	private String housenumber;
	private String zipcode;
	private String town;

	public Address() {
	}

	public String getStreet() {
		return street;
	}

	public String getHousenumber() {
		return housenumber;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getTown() {
		return town;
	}
}
