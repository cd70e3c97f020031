/*
 * Builds a what/where filter view from a layout holding two selection fields and an OK button, and
 * hands their clicks to chooseWhat, chooseWhere and find from the base class. updateUI writes the
 * current category and region choice into the two fields, or a prompt text when nothing is chosen.
 */
package de.mirorix.uifilter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.views.ADACSelectionView;

/**
 * The what/where filter of the ADAC menu layout: two selection fields and an OK button.
 */
public class ADACWWFilterFragment extends WWFilterFragmentBase {

    private ADACSelectionView mWhat;
    private ADACSelectionView mWhere;

    public ADACWWFilterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_adac_ww_filter, container, false);
        mWhat = (ADACSelectionView) rootView.findViewById(R.id.fragment_adac_ww_filter_what);
        mWhere = (ADACSelectionView) rootView.findViewById(R.id.fragment_adac_ww_filter_where);
        View btnOk = rootView.findViewById(R.id.fragment_adac_ww_filter_button_ok);

        mWhat.setTitleText(getString(R.string.Was_));
        mWhere.setTitleText(getString(R.string.Wo_));
        mWhat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseWhat();
            }
        });
        mWhere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseWhere();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                find();
            }
        });
        return rootView;
    }

    @Override
    protected void updateUI() {
        // updateUI can be called before onCreateView has run; both views are assigned together
        // there, so checking mWhat is enough to know mWhere exists as well.
        if (mWhat == null) {
            return;
        }
        String what = getSelectedCategoryNames();
        // A null name means no category is chosen, so the field shows a prompt to pick one instead
        // of staying blank.
        mWhat.setSelectionText(what != null ? what : getString(R.string.Kategorie_waehlen));
        String where = getSelectedRegionName();
        mWhere.setSelectionText(where != null ? where : getString(R.string.Alle_Regionen));
    }
}
