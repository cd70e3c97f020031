/*
 * Shows three buttons for reading, accepting or cancelling the general terms and passes each click
 * to the host activity. onAttach requires the activity to implement IPdfGeneralTermsListener and
 * fails with a ClassCastException otherwise; onDetach clears the listener, and every click handler
 * checks for null, so clicks after detach do nothing.
 */
package de.mirorix.share;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.fragments.GeneralTermsFragment;
import de.mirorix.views.ListButton;

public class PdfGeneralTermsFragment extends Fragment {
    private ListButton mReadGeneralTermsButton;
    private ListButton mAcceptGeneralTermsButton;
    private ListButton mCancelButton;
    private IPdfGeneralTermsListener mListener;

    /**
     * Adds read and cancel callbacks to the inherited acceptance callback, which the accept button
     * calls.
     */
    public interface IPdfGeneralTermsListener extends GeneralTermsFragment.IGeneralTermsAcceptedListener {
        void onCancelGeneralTerms();

        void onReadGeneralTerms();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_general_terms, container, false);

        mReadGeneralTermsButton = (ListButton) view.findViewById(R.id.read_general_terms_button);
        mReadGeneralTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is null between onDetach and the next onAttach.
                if (mListener != null) {
                    mListener.onReadGeneralTerms();
                }
            }
        });

        mAcceptGeneralTermsButton = (ListButton) view.findViewById(R.id.accept_general_terms_button);
        mAcceptGeneralTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Acceptance goes through the method inherited from
                    // GeneralTermsFragment.IGeneralTermsAcceptedListener.
                    mListener.onGeneralTermsAccepted();
                }
            }
        });

        mCancelButton = (ListButton) view.findViewById(R.id.cancel_general_terms_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCancelGeneralTerms();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (IPdfGeneralTermsListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity that lacks the interface.
            throw new ClassCastException(activity.toString() + " must implement IPdfGeneralTermsListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared before the superclass call so later clicks cannot reach the detached activity.
        mListener = null;
        super.onDetach();
    }
}
