/*
 * Renders a region's data into an HTML template, but only once the fragment has a web view.
 * onDataLoaded stores the data in mPendingData while there is no web view, and onActivityCreated
 * later passes it back through onDataLoaded after super.onActivityCreated has run. With a web view
 * present, the data goes straight to the superclass, and createTemplate supplies a RegionTemplate.
 * RegionTemplate fills named template blocks. Plain strings are HTML-encoded, while the
 * description and section texts are inserted unchanged, and each optional block is parsed only
 * when it has content.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.templates.TemplateBase;

import java.util.List;

import net.sourceforge.jtpl.Template;

/**
 * Shows the description of a region as HTML: title, category, description, rules, restrictions,
 * hints and its top ten tours as links.
 */
public class RegionWebViewFragment extends TemplateWebViewFragment<RegionDescription> {

    /**
     * Data that arrived while the fragment had no web view; shown when the view exists.
     */
    private RegionDescription mPendingData;

    public RegionWebViewFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mPendingData != null) {
            // The field is cleared before the call, so if there is still no web view, onDataLoaded
            // stores the data again instead of losing it.
            RegionDescription data = mPendingData;
            mPendingData = null;
            onDataLoaded(data);
        }
    }

    @Override
    public void onDataLoaded(RegionDescription data) {
        // Only the latest early arrival is kept; a second call before the view exists overwrites
        // the first.
        if (getWebView() == null) {
            mPendingData = data;
        } else {
            super.onDataLoaded(data);
        }
    }

    @Override
    protected TemplateBase<RegionDescription> createTemplate(RegionDescription loadedObject) {
        // Null when the fragment has no activity, since the template needs a Context.
        return getActivity() != null ? new RegionTemplate(getActivity()) : null;
    }

    /**
     * The page of a region, from the asset regionTemplate.html.
     */
    private static class RegionTemplate extends TemplateBase<RegionDescription> {

        RegionTemplate(Context context) {
            super(context);
        }

        @Override
        protected boolean shouldUpdateContent(RegionDescription data) {
            // Reports true for every data set, with no comparison against earlier data.
            return true;
        }

        @Override
        protected String getTemplateFilename() {
            return "regionTemplate.html";
        }

        @Override
        protected void assignData(Template template, RegionDescription data) {
            template.assign("title", escape(data.getTitle()));
            if (!TextUtils.isEmpty(data.getCategoryName())) {
                template.assign("categoryName", escape(data.getCategoryName()));
                // Parsed only for a non-empty category name, so a null or empty name leaves the
                // category block out of the page.
                template.parse("category");
            }
            if (data.hasDescription()) {
                // The description is HTML from the server.
                template.assign("description", data.getDescription());
                template.parse("description");
            }
            // All three sections use the one "section" block, and each parse adds another copy
            // filled with the values assigned just before, so they appear in the order rules,
            // restrictions, hints. Empty texts add nothing.
            parseSection(template, R.string.Regeln, data.getRules());
            parseSection(template, R.string.Verbote, data.getRestrictions());
            parseSection(template, R.string.Hinweise, data.getHints());
            List<TourOrPoi> topTen = data.getTopTenTours();
            if (topTen != null && !topTen.isEmpty()) {
                template.assign("topTenTitle", escape(getString(R.string.Die_schoensten_Touren_der_Region)));
                for (TourOrPoi tour : topTen) {
                    // Null entries and tours without a title are skipped. If all are skipped, the
                    // topTen block is still parsed, with its heading but no tour rows.
                    if (tour != null && tour.getTitle() != null) {
                        template.assign("tourLink", UriHandler.createTourOrPoiLink(tour));
                        template.assign("tourTitle", escape(tour.getTitle()));
                        // Each parse of the nested block adds one row; the parent "topTen" is
                        // parsed after the loop so it contains all rows.
                        template.parse("topTen.tour");
                    }
                }
                template.parse("topTen");
            }
        }

        private void parseSection(Template template, int titleResId, String text) {
            if (!TextUtils.isEmpty(text)) {
                template.assign("sectionTitle", escape(getString(titleResId)));
                // Not escaped, so the section text is taken as HTML, like the description.
                template.assign("sectionText", text);
                template.parse("section");
            }
        }

        private static String escape(String text) {
            // Null becomes an empty string, so assign never receives null; for example "A & B"
            // becomes "A &amp; B".
            return text != null ? TextUtils.htmlEncode(text) : "";
        }
    }
}
