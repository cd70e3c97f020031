package de.mirorix.tools;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ImageLoader;
import de.mirorix.maps.CompassLayer;

/**
 * Compass screen: the map's compass layer (needle, degrees and viewing direction) over a
 * fullscreen background, active while the screen is visible.
 */
public class CompassActivity extends ActionBarActivity {

	private CompassLayer mCompassLayer;
	private ViewGroup mCompassHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compass_activity);
		setActionBarTitle(R.string.Kompass);

		ImageView background = (ImageView) findViewById(R.id.compass_background);
		ImageLoader.setFullscreenImage(this, background, R.drawable.tools_kompass);

		mCompassHolder = (ViewGroup) findViewById(R.id.compass_layer);
		mCompassLayer = new CompassLayer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// activate starts the sensors; its view is shown in the holder while active
		mCompassHolder.removeAllViews();
		mCompassHolder.addView(mCompassLayer.activate().getView());
	}

	@Override
	protected void onPause() {
		mCompassLayer.deactivate();
		mCompassHolder.removeAllViews();
		super.onPause();
	}
}
