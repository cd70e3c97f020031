/*
 * Shows three radio buttons for a look-back range of 14, 30 or 365 days and an apply button
 * inflated from a layout. init must run before any other method because it looks up the buttons.
 * setFilterValue checks the matching button, and the click handler installed by setFilterListener
 * maps the checked button back to a TimeFilterValue for the listener.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.DateParser;

public class ConditionFilterView extends LinearLayout {

    private RadioButton mTwoWeeksButton;
    private RadioButton mOneMonthButton;
    private RadioButton mOneYearButton;
    private Button mApplyButton;

    public enum TimeFilterValue {
        TWO_WEEKS(14),
        ONE_MONTH(30),
        ONE_YEAR(365);

        private int mDateRange;

        private TimeFilterValue(int dateRangeDays) {
            this.mDateRange = dateRangeDays;
        }

        public int getRange() {
            return mDateRange;
        }

        public long getDate() {
            long mCurrentTime = System.currentTimeMillis();
            // Only the final 1000L makes the product long; 365 days is 31,536,000 seconds in int
            // range, then 31,536,000,000 ms, which would overflow int.
            return mCurrentTime - (mDateRange * 24 * 60 * 60 * 1000L);
        }

        public String getFilterDate() {
            return DateParser.fromMillisUtc(getDate());
        }
    }

    public interface FilterListener {
        void onApplyFilterRequest(TimeFilterValue value);
    }

    /*
     * Constructor
     */

    public ConditionFilterView(Context context) {
        super(context);
        this.init(context);
    }

    public ConditionFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public void setFilterValue(TimeFilterValue value) {
        // A null value throws on the switch.
        switch (value) {
            case TWO_WEEKS:
                mTwoWeeksButton.setChecked(true);
                break;
            case ONE_MONTH:
                mOneMonthButton.setChecked(true);
                break;
            case ONE_YEAR:
                mOneYearButton.setChecked(true);
                break;
            default:
                mTwoWeeksButton.setChecked(true);
                break;
        }
    }

    public void setFilterListener(final FilterListener listener) {
        // A null listener is ignored and leaves any earlier click handler in place.
        if (listener != null) {
            mApplyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onApplyFilterRequest(getFilterValue());
                }
            });
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Attached to this LinearLayout, so the buttons are looked up in the inflated view.
        View view = inflater.inflate(R.layout.condition_filter, this, true);
        this.mTwoWeeksButton = (RadioButton) view.findViewById(R.id.condition_filter_date_twoweeks);
        this.mOneMonthButton = (RadioButton) view.findViewById(R.id.condition_filter_date_onemonth);
        this.mOneYearButton = (RadioButton) view.findViewById(R.id.condition_filter_date_oneyear);
        this.mApplyButton = (Button) view.findViewById(R.id.condition_filter_apply_filter);
    }

    private TimeFilterValue getFilterValue() {
        // One year wins over one month; if neither is checked the result is TWO_WEEKS.
        return mOneYearButton.isChecked() ? TimeFilterValue.ONE_YEAR : mOneMonthButton.isChecked() ? TimeFilterValue.ONE_MONTH : TimeFilterValue.TWO_WEEKS;
    }
}
