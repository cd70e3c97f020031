/*
 * Inflates the shared fragment layout and, only on first creation, asks the listener to log in
 * automatically. It does this when the LoginData passed under "loginData" (or a fresh LoginData if
 * there are no arguments) allows auto-login.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.bundles.LoginData;

public class AutoLoginFragment extends CommunityFragment {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_activity, container, false);

		// A non-null saved state means the fragment is being re-created, so skipping this avoids
		// sending a second login request.
		if (savedInstanceState == null) {

			LoginData loginData;
			if (getArguments() != null) {
				loginData = (LoginData) getArguments().getParcelable("loginData");
			} else {
				loginData = new LoginData();
			}
			if (loginData.autoLogin() && mListener != null) {
				mListener.onAutoLoginRequest(loginData);
			}
		}
		return view;
	}
}
