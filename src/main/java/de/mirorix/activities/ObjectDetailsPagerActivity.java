/*
 * Shows a swipeable pager of object details chosen by intent extras: the Type under KEY_TYPE
 * selects the action bar title and the adapter, and the indicator is bound to the pager.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import de.mirorix.adapters.WeatherDayPagerAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.Weather;
import de.mirorix.views.SimpleViewPagerIndicator;

public class ObjectDetailsPagerActivity extends ActionBarActivity {

    public static final String KEY_TYPE = "TYPE";
    public static final String KEY_OBJECT_ID = "OBJECT_ID";

    public enum Type {
        WEATHER
    }

    private ViewPager mPager;
    private SimpleViewPagerIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_grid_fragment);

        mPager = (ViewPager) findViewById(R.id.navigation_grid_fragment_viewpager);
        mIndicator = (SimpleViewPagerIndicator) findViewById(R.id.navigation_grid_fragment_viewpager_indicator);

        // The launching intent has to carry a Type under KEY_TYPE, because both switches below
        // read it directly.
        Type type = (Type) getIntent().getSerializableExtra(KEY_TYPE);

        setActionBarTitle(type);

        PagerAdapter adapter = getAdapter(type);
        // Without an adapter for the type, the pager and indicator stay empty.
        if (adapter != null) {
            mPager.setAdapter(adapter);
            mIndicator.setViewPager(mPager);
            mIndicator.notifyDataSetChanged();
        }
    }

    private void setActionBarTitle(Type type) {
        switch (type) {
        case WEATHER:
            setActionBarTitle(R.string.Wetter);
            break;
        }
    }

    private PagerAdapter getAdapter(Type type) {
        PagerAdapter adapter = null;
        switch (type) {
        case WEATHER:
            // For WEATHER, the object ID extra is used to load the weather through OAApiV1, and
            // the adapter pages through its days.
            String objectId = getIntent().getStringExtra(KEY_OBJECT_ID);
            Weather weather = OAApiV1.instance(ObjectDetailsPagerActivity.this).getWeather(objectId, null);
            adapter = new WeatherDayPagerAdapter(MyApplication.getAppContext(), getSupportFragmentManager(), weather);
            break;
        }
        return adapter;
    }
}
