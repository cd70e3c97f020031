/*
 * Fills offlineTabTemplate.html with a tour's title, distance and offline-storage labels. Its
 * assignData only assigns variables and parses no block.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.DetailedTourOrPoi;

import net.sourceforge.jtpl.Template;

public class OfflineTemplate extends TemplateBase<DetailedTourOrPoi> {

	public OfflineTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getTemplateFilename() {
		return "offlineTabTemplate.html";
	}

	@Override
	protected void assignData(Template template, DetailedTourOrPoi pData) {

		// When the title is null nothing is assigned, and the placeholders are left unfilled.
		String title = pData.getTitle();
		if (title != null) {

			template.assign("title", title);

			String distance = pData.getDistanceString();
			template.assign("distance", distance);

			template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
			template.assign("Touren", getString(R.string.Touren));

			template.assign("Offline_Speicherung_Beschreibung", getString(R.string.Save_Offline_Description));
		}

	}

}
