package de.mirorix.objects;

/**
 * Risk potential of a climbing tour (a number, given as text).
 */
public class RiskPotential {
	private String number;

	public RiskPotential() {
	}

	public String getNumber() {
		return number;
	}
}
