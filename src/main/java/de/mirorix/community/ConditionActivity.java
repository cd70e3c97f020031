/*
 * Builds a new current condition and sends it to the community. The condition is a Bundle of
 * string values plus a list of photos. Both live in the activity and are saved across recreation.
 * The nested form fragment writes its three text fields into that Bundle. Date and weather come
 * from dialogs, and the place comes from a location fragment or the map activity. Photos come from
 * a photo fragment, whose result replaces the list. Sending first copies the form's text in and
 * checks title and place. It then hands the task a copy of the Bundle with parallel photo path and
 * title lists.
 */
package de.mirorix.community;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.activities.GMapActivity;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.bundles.ImageWithTitle;
import de.mirorix.bundles.MapLocation;
import de.mirorix.fragments.LocationSelectionFragment;
import de.mirorix.fragments.PhotoSelectionConfirmFragment;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.views.ListButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Creates a current condition (title, date, place, weather, description, risks, photos) and sends
 * it to the community; extra "RELATED_OBJECT" names the object it is about. Ends with RESULT_OK
 * once it was sent. Members who are not logged in log in first.
 */
public class ConditionActivity extends CommunityTaskActivity implements LocationSelectionFragment.ILocationSelectionListener,
        PhotoSelectionConfirmFragment.IPhotoSelectionListener {

    /**
     * Intent extra whose value is stored as "relatedObjectId". When it is present, a condition may
     * be sent without a picked place.
     */
    public static final String RELATED_OBJECT_KEY = "RELATED_OBJECT";

    /**
     * Request codes let onActivityResult tell the login result from the map result; they only have
     * to differ from each other.
     */
    private static final int REQUEST_CODE_LOGIN = 17;
    private static final int REQUEST_CODE_MAP_LOCATION = 18;
    /**
     * Id of the send item, looked up again in onPrepareOptionsMenu and onOptionsItemSelected.
     */
    private static final int MENU_SEND = Menu.FIRST + 1;

    /**
     * Keys under which the condition Bundle and the photo list survive recreation.
     */
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_PHOTOS = "photos";

    /** The weather texts to choose from (R.string.weather_&lt;code&gt;); the text chosen is sent. */
    private static final int[] WEATHER_TEXTS = {R.string.weather_a, R.string.weather_c, R.string.weather_e, R.string.weather_f,
            R.string.weather_i, R.string.weather_l, R.string.weather_m, R.string.weather_n, R.string.weather_p, R.string.weather_q,
            R.string.weather_r, R.string.weather_s, R.string.weather_t, R.string.weather_u, R.string.weather_v, R.string.weather_w};

    /**
     * The condition being built, with string values under fixed keys: title, description,
     * riskDescription, date, weather, latitude, longitude, locationName and relatedObjectId. The
     * form, the dialogs and sendCondition all read and write this one Bundle.
     */
    private Bundle mCondition;
    /**
     * Photos in the order chosen; sendCondition splits them into parallel path and title lists.
     */
    private ArrayList<ImageWithTitle> mPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        setActionBarTitle(R.string.Aktuelle_Bedingung_anlegen);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Saved state is restored first, so input made before a rotation survives; missing entries
        // fall through to the fresh defaults below.
        if (savedInstanceState != null) {
            mCondition = savedInstanceState.getBundle(KEY_CONDITION);
            mPhotos = savedInstanceState.getParcelableArrayList(KEY_PHOTOS);
        }
        // A fresh condition gets the related object from the intent (null when the extra is
        // absent) and today's date. The date is stored as four-digit year, month and day joined by
        // hyphens.
        if (mCondition == null) {
            mCondition = new Bundle();
            mCondition.putString("relatedObjectId", getIntent().getStringExtra(RELATED_OBJECT_KEY));
            mCondition.putString("date", new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN).format(Calendar.getInstance().getTime()));
        }
        if (mPhotos == null) {
            mPhotos = new ArrayList<ImageWithTitle>();
        }

        // A member who is not logged in is sent to the login screen. A non-OK result from it
        // finishes this activity, as handled in onActivityResult.
        if (!UserData.userLoggedIn()) {
            startActivityForResult(new Intent(this, CommunityActivity.class), REQUEST_CODE_LOGIN);
        }
        // The form is added only on first creation, because after recreation the fragment manager
        // restores it by itself and a second form would be stacked.
        if (savedInstanceState == null) {
            setAsFirstFragment(new ConditionFormFragment());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle(KEY_CONDITION, mCondition);
        outState.putParcelableArrayList(KEY_PHOTOS, mPhotos);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the login screen without RESULT_OK ends this screen as well.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_CODE_MAP_LOCATION && resultCode == RESULT_OK) {
            // The map returns a MapLocation under "mapLocation". Its routing address takes the
            // same path as a choice in the location fragment, which includes popping the back
            // stack.
            onLocationSelected(((MapLocation) data.getParcelableExtra("mapLocation")).getRoutingAddress());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem send = menu.add(Menu.NONE, MENU_SEND, Menu.NONE, R.string.Senden);
        // Always shown with its text, so sending is one tap from the form.
        send.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // only on the form, not on the location and photo screens
        final MenuItem send = menu.findItem(MENU_SEND);
        if (send != null) {
            // The form is the first fragment, so no back-stack entries is taken to mean the form
            // is showing.
            send.setVisible(getSupportFragmentManager().getBackStackEntryCount() == 0);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == MENU_SEND) {
            // Returning true consumes the event, so the superclass does not handle the send item.
            sendCondition();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    // ------------------------------------------------------------------ location and photos

    @Override
    public void onLocationSelected(RoutingAddress address) {
        // A null address clears any earlier place. Sending then needs a related object instead.
        if (address != null) {
            // Coordinates are stored as decimal strings, e.g. 47.5 becomes "47.5".
            mCondition.putString("latitude", Double.toString(address.getLatitude()));
            mCondition.putString("longitude", Double.toString(address.getLongitude()));
            mCondition.putString("locationName", DnDListAdapter.convertAddressToString(address));
        } else {
            mCondition.remove("latitude");
            mCondition.remove("longitude");
            mCondition.remove("locationName");
        }
        // Pops back to the form, and the menu is invalidated so the send item can be shown again.
        getSupportFragmentManager().popBackStack();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onOpenMapRequested() {
        // The map opens in selection mode, and its answer arrives in onActivityResult under
        // REQUEST_CODE_MAP_LOCATION.
        Intent intent = new Intent(this, GMapActivity.class);
        intent.putExtra(GMapActivity.KEY_LOCATION_SELECTION_MODE, true);
        startActivityForResult(intent, REQUEST_CODE_MAP_LOCATION);
    }

    @Override
    public void onPhotosSelected(ArrayList<ImageWithTitle> selectedImages) {
        // A null selection counts as no photos, so getPhotoCount and sendCondition can iterate
        // without null checks.
        mPhotos = selectedImages != null ? selectedImages : new ArrayList<ImageWithTitle>();
        getSupportFragmentManager().popBackStack();
        supportInvalidateOptionsMenu();
    }

    void showLocationSelection() {
        // The menu is invalidated so the send item is hidden while this screen is on the back
        // stack.
        setFragment(LocationSelectionFragment.newInstance(false));
        supportInvalidateOptionsMenu();
    }

    void showPhotoSelection() {
        final PhotoSelectionConfirmFragment fragment = new PhotoSelectionConfirmFragment();
        final Bundle args = new Bundle();
        // The current photos are passed under "imageslist", so the selection starts from the
        // earlier choice.
        args.putParcelableArrayList("imageslist", mPhotos);
        fragment.setArguments(args);
        setFragment(fragment);
        supportInvalidateOptionsMenu();
    }

    void showDateSelection(final View target) {
        // The picker opens at today, not at the stored date.
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                final Calendar chosen = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.MONTH, so it is set as is; month 0 is
                // formatted as "01". The time of day stays from now, but only the date is
                // formatted.
                chosen.set(year, monthOfYear, dayOfMonth);
                mCondition.putString("date", new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN).format(chosen.getTime()));
                // The caption is rebuilt through getDateText, which re-parses the stored string.
                setText(target, getDateText());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    void showWeatherSelection(final View target) {
        // Resource ids are resolved in WEATHER_TEXTS order, so the dialog's index "which" points
        // into the same array.
        final String[] texts = new String[WEATHER_TEXTS.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = getString(WEATHER_TEXTS[i]);
        }
        new AlertDialog.Builder(this).setTitle(R.string.Wetter_zur_aktuellen_Bedingung)
                .setItems(texts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The localized text itself is stored, not its resource id.
                        mCondition.putString("weather", texts[which]);
                        setText(target, getWeatherText());
                    }
                }).show();
    }

    /**
     * Sets the caption of a form button (a TextView or a ListButton).
     */
    static void setText(View button, String text) {
        // A button that is a TextView is handled by the first branch; any view that is neither
        // type keeps its caption.
        if (button instanceof TextView) {
            ((TextView) button).setText(text);
        } else if (button instanceof ListButton) {
            ((ListButton) button).setText(text);
        }
    }

    /**
     * Returns the live Bundle, not a copy; the form writes its input straight into it.
     */
    Bundle getCondition() {
        return mCondition;
    }

    String getDateText() {
        // The stored date is parsed and shown in German medium style. If parsing fails for any
        // reason, including a missing date, the plain "Datum" label is shown instead.
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN).format(
                    new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN).parse(mCondition.getString("date")));
        } catch (Exception e) {
            return getString(R.string.Datum);
        }
    }

    String getWeatherText() {
        final String weather = mCondition.getString("weather");
        // The label is shown as a placeholder until a weather text is chosen.
        return weather != null ? weather : getString(R.string.Wetter_zur_aktuellen_Bedingung);
    }

    String getLocationText() {
        final String name = mCondition.getString("locationName");
        // The label is shown as a placeholder until a place is picked.
        return name != null ? name : getString(R.string.Standort_der_aktuellen_Bedingung);
    }

    int getPhotoCount() {
        return mPhotos.size();
    }

    // ------------------------------------------------------------------ sending

    private void sendCondition() {
        // When the form is present, its text is copied in first, so the checks below see the
        // current input.
        final ConditionFormFragment form = getFragment(ConditionFormFragment.class);
        if (form != null) {
            form.readInput(mCondition);
        }
        final String title = mCondition.getString("title");
        // An empty title, or one of only spaces, stops sending with a hint.
        if (title == null || title.trim().length() == 0) {
            createAndShowDialog(R.string.Bitte_gib_einen_Titel_fuer_die_aktuelle_Bedingung_an_);
            return;
        }
        // a condition about an object lies at that object's place unless one is picked
        if (mCondition.getString("latitude") == null && mCondition.getString("relatedObjectId") == null) {
            createAndShowDialog(R.string.Es_wurde_kein_Ort_fuer_die_aktuelle_Bedingung_festgelegt_);
            return;
        }

        // Index i of paths and titles belongs to the same photo, e.g. three photos give two lists
        // of three entries.
        final ArrayList<String> paths = new ArrayList<String>();
        final ArrayList<String> titles = new ArrayList<String>();
        for (ImageWithTitle photo : mPhotos) {
            paths.add(photo.getPath());
            titles.add(photo.getTitle());
        }

        // newTask detaches any earlier task and shows a progress dialog while sending. The new
        // task is kept in mTask, so onDestroy can detach it.
        mTask = newTask(new CommunityApi(this), R.string.Wird_gesendet____, new ApiRequestTask.IMessageListener() {
            @Override
            public void onMessageOccurred(ApiRequestTask.IMessage message) {
                // The success message gets a dialog that cannot be cancelled. The screen then ends
                // only through OK, with RESULT_OK.
                if (message == CommunityMessage.CONDITION_SUCCESS) {
                    new AlertDialog.Builder(ConditionActivity.this).setMessage(message.getResourceIdentifier()).setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }).show();
                } else {
                    // Any other message is shown as a plain dialog, and the screen stays open so
                    // the member can try again.
                    createAndShowDialog(message.getResourceIdentifier());
                }
            }
        });
        // A copy of the Bundle is sent, so later edits to mCondition do not change what the task
        // received.
        mTask.sendCondition(new Bundle(mCondition), paths, titles);
    }

    /**
     * The form of a new current condition.
     */
    public static class ConditionFormFragment extends Fragment {
        /**
         * These fields are null until onCreateView, which readInput checks before reading.
         */
        private EditText mTitleEdit;
        private EditText mDescriptionEdit;
        private EditText mRiskDescriptionEdit;

        /**
         * The public no-argument constructor lets the framework recreate the fragment after a
         * configuration change.
         */
        public ConditionFormFragment() {
            super();
        }

        /**
         * The cast assumes the fragment is always hosted by ConditionActivity.
         */
        private ConditionActivity getHost() {
            return (ConditionActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.condition_newcondition_fragment, container, false);
            // The fields are filled from the activity's Bundle, so recreated views show earlier
            // input.
            final Bundle condition = getHost().getCondition();

            mTitleEdit = (EditText) view.findViewById(R.id.condition_title_edit);
            mDescriptionEdit = (EditText) view.findViewById(R.id.condition_description_edit);
            mRiskDescriptionEdit = (EditText) view.findViewById(R.id.condition_riskdescription_edit);
            mTitleEdit.setText(condition.getString("title"));
            mDescriptionEdit.setText(condition.getString("description"));
            mRiskDescriptionEdit.setText(condition.getString("riskDescription"));

            final View dateButton = view.findViewById(R.id.condition_date_button);
            // Each caption comes from a host getter that falls back to a placeholder label.
            setText(dateButton, getHost().getDateText());
            dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHost().showDateSelection(dateButton);
                }
            });

            final View weatherButton = view.findViewById(R.id.condition_wheather_button);
            setText(weatherButton, getHost().getWeatherText());
            weatherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHost().showWeatherSelection(weatherButton);
                }
            });

            final View locationButton = view.findViewById(R.id.condition_location_button);
            setText(locationButton, getHost().getLocationText());
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Typed text is stored in the Bundle before the form is replaced by another
                    // screen.
                    readInput(getHost().getCondition());
                    getHost().showLocationSelection();
                }
            });

            final View photoButton = view.findViewById(R.id.condition_addphoto_button);
            final int photos = getHost().getPhotoCount();
            // The count is appended only when photos exist, e.g. two photos give the label
            // followed by " (2)".
            setText(photoButton, photos > 0 ? getString(R.string.Fotos_hinzufuegen) + " (" + photos + ")" : getString(R.string.Fotos_hinzufuegen));
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readInput(getHost().getCondition());
                    getHost().showPhotoSelection();
                }
            });
            return view;
        }

        @Override
        public void onPause() {
            // Without a host there is no Bundle to write into.
            if (getActivity() != null) {
                readInput(getHost().getCondition());
            }
            super.onPause();
        }

        /**
         * The title is trimmed; description and risk text are kept as typed. Before the views
         * exist, nothing is written.
         */
        void readInput(Bundle condition) {
            if (mTitleEdit != null) {
                condition.putString("title", mTitleEdit.getText().toString().trim());
                condition.putString("description", mDescriptionEdit.getText().toString());
                condition.putString("riskDescription", mRiskDescriptionEdit.getText().toString());
            }
        }
    }
}
