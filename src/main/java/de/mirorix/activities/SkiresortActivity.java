/*
 * Lets the user pick a ski country, or takes regions from the intent, then builds the intent for
 * the ski resort or snow report list in the background. It starts that screen and closes itself.
 * Country rows follow the order of RegionType.getSkiRegions(), so a tapped row maps to the country
 * at the same position. The header, the chosen regions and optional source ids are passed on to
 * the started screen. mTask is cancelled in onDestroy if the activity goes away first.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.mirorix.navigation.SkiResortUri;
import de.mirorix.objects.RegionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Ski resorts or, with extra "snowreport", the snow reports: the user picks one of the ski
 * countries (unless extra "regions" names the regions already), then the ski resort categories are
 * resolved (in the background) and the object list of DetailListTabActivity shows that country's.
 */
public class SkiresortActivity extends ActionBarActivity {

    /**
     * The background task started by showList; null until a region is chosen.
     */
    private AsyncTask<Void, Void, Intent> mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String header = getIntent().getStringExtra("headerText");
        if (header != null) {
            setActionBarTitle(header);
        }
        // Given regions skip the picker and go straight on, so no list content view is set up.
        if (getIntent().hasExtra("regions")) {
            showList(getIntent().getStringArrayExtra("regions"));
            return;
        }
        final List<RegionType> countries = RegionType.getSkiRegions();
        List<String> names = new ArrayList<String>();
        for (RegionType country : countries) {
            names.add(country.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A country becomes a one-element regions array holding its id.
                showList(new String[] { countries.get(position).getId() });
            }
        });
        setContentView(list);
    }

    /**
     * Continues to the list of the ski resorts (or snow reports) in the given regions.
     */
    private void showList(final String[] regions) {
        // A progress bar replaces the picker while the intent is being built.
        setContentView(new ProgressBar(this));

        final boolean snowReport = getIntent().getBooleanExtra("snowreport", false);
        final String header = getIntent().getStringExtra("headerText");

        mTask = new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                // Building the uri and intent runs off the main thread; the snow report flag picks
                // both the uri and the menu string.
                final SkiResortUri uri = snowReport ? SkiResortUri.createSnowReportUri() : SkiResortUri.createSkiResortListUri();
                return uri.createIntent(SkiresortActivity.this, header, snowReport ? "menu://snowreport" : "menu://skiresortsList");
            }

            @Override
            protected void onPostExecute(Intent intent) {
                // Nothing is started when the activity is already finishing.
                if (isFinishing()) {
                    return;
                }
                // A null intent starts nothing, but the activity still finishes below.
                if (intent != null) {
                    if (header != null) {
                        intent.putExtra("headerText", header);
                    }
                    intent.putExtra("regions", regions);
                    if (getIntent().hasExtra("source_ids")) {
                        intent.putExtra("source_ids", getIntent().getStringArrayExtra("source_ids"));
                    }
                    startActivity(intent);
                }
                // Finishing in every remaining case keeps this step out of the back stack, so back
                // leads past it.
                finish();
            }
        };
        mTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (mTask != null) {
            // Passing false lets a running doInBackground end without interruption; a cancelled
            // AsyncTask does not call onPostExecute, so nothing is started.
            mTask.cancel(false);
        }
        super.onDestroy();
    }
}
