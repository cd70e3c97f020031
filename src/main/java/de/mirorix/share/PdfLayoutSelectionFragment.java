/*
 * Lets the user pick one of four PDF layouts, whether pictures are included, and a map scale, then
 * hands the result to the host activity as PdfLayoutOptions. The picture flag and scale start from
 * the stored Setting.pdfLayout() values and are written back in onPause. The scale is limited by
 * the tour length from the "TOURLENGTH" argument: a stored scale not allowed for that length is
 * replaced by the minimum scale, and the scale dialog offers only allowed scales. Each layout
 * button calls selectLayout, which combines its layout with the current scale and picture choice.
 */
package de.mirorix.share;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.Setting;
import de.mirorix.bundles.NamedItem;
import de.mirorix.views.ListButton;
import de.mirorix.views.SelectNamedItemDialog;

public class PdfLayoutSelectionFragment extends Fragment {
    private IPdfLayoutSelectionListener mListener;
    private ListButton mCompleteTourButton;
    private ListButton mTourMapButton;
    private ListButton mFullscreenMapButton;
    private ListButton mFoldedMapButton;
    /**
     * Shown in the subtext of the fullscreen map button and saved on pause.
     */
    private PdfLayoutOptions.MapScale mSelectedMapScale;
    private CheckBox mPictureCheckbox;
    /**
     * Kept in step with the checkbox through its listener, so selectLayout and onPause read this
     * field rather than the view.
     */
    private boolean mIncludePictures;
    private Button mSetMapScaleButton;

    public interface IPdfLayoutSelectionListener {
        void onLayoutSelected(PdfLayoutOptions options);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_layout_selection, container, false);

        mCompleteTourButton = (ListButton) view.findViewById(R.id.pdf_layout_complete_tour_button);
        mCompleteTourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout(PdfLayoutOptions.LayoutType.COMPLETE_TOUR);
            }
        });
        mTourMapButton = (ListButton) view.findViewById(R.id.pdf_layout_tour_map_button);
        mTourMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout(PdfLayoutOptions.LayoutType.TOUR_MAP);
            }
        });
        mFullscreenMapButton = (ListButton) view.findViewById(R.id.pdf_layout_fullscreen_map_button);
        mFullscreenMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout(PdfLayoutOptions.LayoutType.FULLSCREEN_MAP);
            }
        });
        mFoldedMapButton = (ListButton) view.findViewById(R.id.pdf_layout_folded_map_button);
        mFoldedMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout(PdfLayoutOptions.LayoutType.FOLDED_MAP);
            }
        });

        mIncludePictures = Setting.pdfLayout().includePictures();
        mPictureCheckbox = (CheckBox) view.findViewById(R.id.pdf_layout_picture_checkbox);
        mPictureCheckbox.setChecked(mIncludePictures);
        mPictureCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIncludePictures = isChecked;
            }
        });

        // Reads 0 when the argument is missing.
        int tourLength = getArguments().getInt("TOURLENGTH");
        mSelectedMapScale = Setting.pdfLayout().mapScale();
        // When the stored scale is not allowed for this length, it falls back to the minimum scale
        // for that length.
        if (!mSelectedMapScale.isAllowed(tourLength)) {
            mSelectedMapScale = PdfLayoutOptions.MapScale.getMinimumScale(tourLength);
        }
        // Needs mFullscreenMapButton, which is assigned above; calling this earlier would
        // dereference null.
        updateMapScale();
        // Built once per view creation from the same tour length used for the check above.
        final NamedItem mapScales = PdfLayoutOptions.MapScale.getAllowedMapScales(tourLength);
        mSetMapScaleButton = (Button) view.findViewById(R.id.pdf_layout_map_scale_button);
        mSetMapScaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectNamedItemDialog dialog = new SelectNamedItemDialog(getActivity(), R.string.Massstab_waehlen);
                dialog.setOnItemSelectedListener(new SelectNamedItemDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(NamedItem item) {
                        // Maps the chosen dialog item back to its MapScale by id and refreshes the
                        // subtext.
                        mSelectedMapScale = PdfLayoutOptions.MapScale.getById(item.getId());
                        updateMapScale();
                    }
                });
                dialog.selectItem(mapScales);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (IPdfLayoutSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IPdfLayoutSelectionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, even when no layout was chosen, so the next view starts from the
        // last picture and scale state.
        Setting.pdfLayout().apply(mIncludePictures, mSelectedMapScale);
    }

    private void selectLayout(PdfLayoutOptions.LayoutType layout) {
        // Each click builds new options carrying the scale and picture choice made so far.
        PdfLayoutOptions options = new PdfLayoutOptions(layout);
        options.setMapScale(mSelectedMapScale);
        options.includePictures(mIncludePictures);

        // After onDetach the listener is null and the click is ignored.
        if (mListener != null) {
            mListener.onLayoutSelected(options);
        }
    }

    private void updateMapScale() {
        // Only the fullscreen map button shows the scale: a description line, then a label and the
        // scale's friendly name on a second line.
        String subText = getString(R.string.Tourenverlauf_auf_mehreren_Seiten).concat("\n").concat(getString(R.string.Massstab)).concat(" ").concat(mSelectedMapScale.getFriendlyName());
        mFullscreenMapButton.setSubText(subText);
    }
}
