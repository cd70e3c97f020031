package de.mirorix.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;

import de.mirorix.navigation.SkiResortUri;

/**
 * Ski resorts or, with extra "snowreport", the snow reports: resolves the ski resort categories
 * (in the background) and continues to the object list of DetailListTabActivity.
 */
public class SkiresortActivity extends ActionBarActivity {

    private AsyncTask<Void, Void, Intent> mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));

        final boolean snowReport = getIntent().getBooleanExtra("snowreport", false);
        final String header = getIntent().getStringExtra("headerText");
        if (header != null) {
            setActionBarTitle(header);
        }

        mTask = new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                final SkiResortUri uri = snowReport ? SkiResortUri.createSnowReportUri() : SkiResortUri.createSkiResortListUri();
                return uri.createIntent(SkiresortActivity.this, header, snowReport ? "menu://snowreport" : "menu://skiresortsList");
            }

            @Override
            protected void onPostExecute(Intent intent) {
                if (isFinishing()) {
                    return;
                }
                if (intent != null) {
                    if (header != null) {
                        intent.putExtra("headerText", header);
                    }
                    if (getIntent().hasExtra("regions")) {
                        intent.putExtra("regions", getIntent().getStringArrayExtra("regions"));
                    }
                    if (getIntent().hasExtra("source_ids")) {
                        intent.putExtra("source_ids", getIntent().getStringArrayExtra("source_ids"));
                    }
                    startActivity(intent);
                }
                finish();
            }
        };
        mTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (mTask != null) {
            mTask.cancel(false);
        }
        super.onDestroy();
    }
}
