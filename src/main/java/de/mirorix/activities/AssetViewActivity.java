/*
 * Shows a packaged asset page in a web view fragment and moves between asset pages by starting
 * fresh instances of itself. The history of earlier asset paths travels in the intent extras:
 * openNextAsset appends the current path when the page follows a file link, and openRecentAsset
 * removes the last one when the user goes back or up. Every new instance forwards the result and
 * the result URL, so whichever instance meets that URL closes the flow with RESULT_OK for the
 * original caller.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.fragments.AssetWebViewFragment;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.BaseWebViewClient;

import java.util.ArrayList;

public class AssetViewActivity extends ActionBarFragmentActivity implements BaseWebViewClient.IUrlRequestListener {

    public static final String KEY_ASSET_PATH = "assetPath";
    /**
     * Extra holding earlier asset paths, oldest first; its last entry is the page that back or up
     * returns to.
     */
    private static final String KEY_HISTORY = "historyAssetPaths";
    public static final String KEY_RESULT_URL = "resultUrl";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, 5);
        setContentView(R.layout.fragment_activity);
        String headerText = getIntent().getStringExtra("headerText");
        setActionBarTitle(headerText);

        // The fragment is only created on first creation; after recreation the restored fragment
        // is reused rather than a second one added.
        if (savedInstanceState == null) {
            AssetWebViewFragment fragment = new AssetWebViewFragment();
            Bundle bundle = createWebViewFragmentBundle(getIntent());
            fragment.setArguments(bundle);

            setAsFirstFragment(fragment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Home acts as back through the asset history only while history exists; otherwise the
        // default handling runs.
        if (isHomeMenu(item) && hasHistory()) {
            openRecentAsset();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean back = event.getKeyCode() == KeyEvent.KEYCODE_BACK;
        boolean keyUp = event.getAction() == KeyEvent.ACTION_UP;
        // Only the key-up event is handled, so one press opens one earlier page; consuming it
        // keeps the default back handling from also running.
        if (back && keyUp && hasHistory()) {
            openRecentAsset();
            return true;
        }
        return super.dispatchKeyEvent(event);

    }

    @Override
    public void onUrlRequested(String url) {
        if (url.startsWith("file://")) {
            String exportPath = AssetUtils.getUrl(this, url.replace("file://", ""));
            if (exportPath != null) {
                openNextAsset(exportPath);
            }
        } else if (getIntent().hasExtra(KEY_RESULT_URL)) {
            String resultUrl = getIntent().getStringExtra(KEY_RESULT_URL);
            if (resultUrl != null && url.startsWith(resultUrl)) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Subclasses can override this method to alter the arguments of the web view fragment.
     */
    protected Bundle createWebViewFragmentBundle(Intent intent) {
        // Without an asset path extra the fragment gets an empty bundle.
        Bundle bundle = new Bundle();
        if (intent.hasExtra(KEY_ASSET_PATH)) {
            bundle.putString(KEY_ASSET_PATH, getIntent().getStringExtra(KEY_ASSET_PATH));
        }
        return bundle;
    }

    /**
     * Pushes the current page onto the history. Example: history [a] on page b, link to c gives a
     * new instance on c with history [a, b].
     */
    private void openNextAsset(String asset) {
        Intent intent = new Intent(this, AssetViewActivity.class);
        intent.putExtra("headerText", getIntent().getStringExtra("headerText"));
        intent.putExtra(KEY_ASSET_PATH, asset);

        ArrayList<String> history;
        if (getIntent().hasExtra(KEY_HISTORY)) {
            history = getIntent().getStringArrayListExtra(KEY_HISTORY);
        } else {
            history = new ArrayList<String>();
        }
        // Appended last so openRecentAsset finds it at the end of the list.
        history.add(getIntent().getStringExtra(KEY_ASSET_PATH));
        intent.putStringArrayListExtra(KEY_HISTORY, history);
        intent.putExtra(KEY_RESULT_URL, getIntent().getStringExtra(KEY_RESULT_URL));

        // FORWARD_RESULT hands this activity's pending result target to the new instance;
        // CLEAR_TOP removes an existing instance of this activity and those above it in the task
        // instead of stacking another page.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    /**
     * Pops the history; callers check hasHistory first because an empty or absent list has no last
     * entry. Example: history [a, b] opens b with history [a].
     */
    private void openRecentAsset() {
        Intent intent = new Intent(this, AssetViewActivity.class);
        intent.putExtra("headerText", getIntent().getStringExtra("headerText"));

        ArrayList<String> history = getIntent().getStringArrayListExtra(KEY_HISTORY);
        intent.putExtra(KEY_ASSET_PATH, history.get(history.size() - 1));

        history.remove(history.size() - 1);
        intent.putStringArrayListExtra(KEY_HISTORY, history);
        intent.putExtra(KEY_RESULT_URL, getIntent().getStringExtra(KEY_RESULT_URL));

        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    private boolean hasHistory() {
        ArrayList<String> history = getIntent().getStringArrayListExtra(KEY_HISTORY);
        // A missing history extra and an empty list both count as no history.
        return history == null ? false : history.size() > 0;
    }
}
