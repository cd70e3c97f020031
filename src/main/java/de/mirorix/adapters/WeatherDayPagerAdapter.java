/*
 * Builds the pages of a weather pager from one Weather object. The constructor turns the weather
 * into an argument Bundle of display strings, and getItem hands those arguments to a new
 * WeatherDayFragment. The fragment reads them back in onCreateView to fill its text views and
 * image. The image string is either decoded inline as base64 or passed to the shared image loader.
 */
package de.mirorix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ImageLoaderManager;
import de.mirorix.objects.Weather;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the full-screen weather view, one per forecast day. The weather of an object holds the
 * forecast of one day, so it gives one page: forecast text, weather image and temperatures.
 */
public class WeatherDayPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds zero or one argument Bundle. getCount returns its size, so missing or invalid weather
     * gives an empty pager.
     */
    private final List<Bundle> mDays = new ArrayList<Bundle>();

    public WeatherDayPagerAdapter(Context context, FragmentManager fragmentManager, Weather weather) {
        super(fragmentManager);
        if (weather != null && weather.isValid()) {
            // The strings are resolved here with the context, so the fragment needs only its
            // arguments and not the Weather object.
            mDays.add(WeatherDayFragment.createArguments(context, weather));
        }
    }

    @Override
    public Fragment getItem(int position) {
        final WeatherDayFragment fragment = new WeatherDayFragment();
        // The data travels as arguments, so a fragment that the state adapter destroys and
        // recreates can rebuild its views from them.
        fragment.setArguments(mDays.get(position));
        return fragment;
    }

    @Override
    public int getCount() {
        return mDays.size();
    }

    /**
     * One forecast day (layout fragment_weather_day with one weather_item_view).
     */
    public static class WeatherDayFragment extends Fragment {
        private static final String KEY_FORECAST = "forecast";
        private static final String KEY_IMAGE = "image";
        private static final String KEY_VALUES = "values";
        private static final String KEY_TIME = "time";

        /**
         * The framework recreates fragments through a public no-argument constructor, so this
         * constructor must stay.
         */
        public WeatherDayFragment() {
            super();
        }

        static Bundle createArguments(Context context, Weather weather) {
            final Bundle args = new Bundle();
            args.putString(KEY_FORECAST, weather.hasForecast() ? weather.getForecast() : "");
            // A null image makes setImage hide the image view.
            args.putString(KEY_IMAGE, weather.hasImage() ? weather.getImageString() : null);
            args.putString(KEY_VALUES, String.format("min %s °C / max %s °C", weather.getMinTemperature(), weather.getMaxTemperature()));
            args.putString(KEY_TIME, context.getString(R.string.Wetter));
            return args;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_weather_day, container, false);
            // A fallback empty Bundle makes every getString return null, so the texts show empty
            // and the image is hidden.
            final Bundle args = getArguments() != null ? getArguments() : new Bundle();

            final TextView time = (TextView) view.findViewById(R.id.weather_item_time);
            final TextView forecast = (TextView) view.findViewById(R.id.weather_item_forecast);
            final TextView values = (TextView) view.findViewById(R.id.weather_item_values);
            final ImageView image = (ImageView) view.findViewById(R.id.weather_item_image);

            time.setText(args.getString(KEY_TIME));
            forecast.setText(args.getString(KEY_FORECAST));
            values.setText(args.getString(KEY_VALUES));
            setImage(image, args.getString(KEY_IMAGE));
            return view;
        }

        /**
         * The image is a data url (base64) or an image url.
         */
        private void setImage(ImageView imageView, String image) {
            if (image == null || image.length() == 0) {
                imageView.setVisibility(View.GONE);
                return;
            }
            imageView.setVisibility(View.VISIBLE);
            // The 7 added below is the length of "base64,". For "data:image/png;base64,AAAA", the
            // payload starts right after the comma.
            final int base64Start = image.indexOf("base64,");
            if (image.startsWith("data:") && base64Start > -1) {
                try {
                    final byte[] bytes = Base64.decode(image.substring(base64Start + 7), Base64.DEFAULT);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    imageView.setImageBitmap(bitmap);
                } catch (IllegalArgumentException e) {
                    // Base64.decode throws this for malformed input, and the image is then hidden
                    // instead of the view failing.
                    imageView.setVisibility(View.GONE);
                }
            } else {
                // Any other non-empty string, including a data URL without "base64,", goes to the
                // loader, which uses the hosting activity.
                ImageLoaderManager.getImageLoaderInstance(getActivity()).displayImage(image, imageView);
            }
        }
    }
}
