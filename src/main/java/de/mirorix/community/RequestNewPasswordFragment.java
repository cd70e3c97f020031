/*
 * Shows one email field for requesting a new password and forwards the entered text to the
 * listener's onNewPasswordRequest when the button is pressed. The address is kept in a LoginData
 * parcel under "loginData". loadFromBundle reads that parcel from saved state or arguments in
 * onCreateView, and onSaveInstanceState writes the current text into the same object's user before
 * storing it again.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.bundles.LoginData;

public class RequestNewPasswordFragment extends CommunityFragment {
	private EditText mEmailEdit;
	/**
	 * Holds the LoginData loaded in loadFromBundle; only its user value is read or changed here.
	 */
	private LoginData mData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_requestnewpassword_fragment, container, false);
		mEmailEdit = (EditText) view.findViewById(R.id.community_requestnewpassword_email_edit);
		if (savedInstanceState != null) {
			loadFromBundle(savedInstanceState);
		} else {
			loadFromBundle(this.getArguments());
		}

		Button button = (Button) view.findViewById(R.id.community_requestnewpassword_request_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while no listener is set.
				if (mListener != null) {
					mListener.onNewPasswordRequest(mEmailEdit.getText().toString());
				}
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// With no view there was no loadFromBundle call and mData is still null, so nothing is
		// stored.
		if (mEmailEdit != null) {
			mData.setUser(mEmailEdit.getText().toString());
			outState.putParcelable("loginData", mData);
		}
		super.onSaveInstanceState(outState);
	}

	private void loadFromBundle(Bundle bundle) {
		// Without a bundle or a stored parcel, a fresh LoginData starts the form empty.
		mData = bundle != null ? (LoginData) bundle.getParcelable("loginData") : new LoginData();
		// A bundle without a "loginData" entry returns null here, which also falls back to an
		// empty LoginData.
		if (mData == null) {
			mData = new LoginData();
		}
		mEmailEdit.setText(mData.getUser());
	}
}
