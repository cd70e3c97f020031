/*
 * Records which kinds of climbing protection a route has as five flags, and renders the flags that
 * are set as a localised bullet list.
 */
package de.mirorix.objects;

import android.content.Context;

import de.mirorix.alpregio.Limes.R;

public class BelayProperties {
	private boolean drillingBolt; // Bohrhaken
	private boolean mobileSaftyAgent; // Mobile Sicherungsmittel
	private boolean normalBolt; // Normalhaken
	private boolean redirectionRoping; // Umlenkungen
	private boolean sporadicBolt; // Bohrhaken allerdings sparsam gesetzt

	public void setDrillingBolt(boolean drillingBolt) {
		this.drillingBolt = drillingBolt;
	}

	public void setMobileSafetyAgent(boolean mobileSaftyAgent) {
		this.mobileSaftyAgent = mobileSaftyAgent;
	}

	public void setNormalBolt(boolean normalBolt) {
		this.normalBolt = normalBolt;
	}

	public void setSporadicBolt(boolean sporadicBolt) {
		this.sporadicBolt = sporadicBolt;

	}

	public void setRedirectionRoping(boolean redirectionRoping) {
		this.redirectionRoping = redirectionRoping;
	}

	/**
	 * True exactly when getPropertyString would return a non-empty string.
	 */
	public boolean hasValue() {
		return drillingBolt || mobileSaftyAgent || normalBolt || sporadicBolt || redirectionRoping;
	}

	/**
	 * Appends one "- text<br />" line per set flag in a fixed order, with redirections before
	 * sporadic bolts. It returns an empty string when no flag is set, and lines end in HTML line
	 * breaks rather than newline characters.
	 */
	public String getPropertyString(Context context) {
		String value = "";
		if (drillingBolt) {
			value += "- " + context.getString(R.string.mit_Bohrhaken) + "<br />";
		}
		if (mobileSaftyAgent) {
			value += "- " + context.getString(R.string.mobile_Sicherungsmittel) + "<br />";
		}
		if (normalBolt) {
			value += "- " + context.getString(R.string.Normalhaken) + "<br />";
		}
		if (redirectionRoping) {
			value += "- " + context.getString(R.string.mit_Umlenkungen_zum_Abseilen) + "<br />";
		}
		if (sporadicBolt) {
			value += "- " + context.getString(R.string.vereinzelt_Bohrhaken) + "<br />";
		}
		return value;
	}
}
