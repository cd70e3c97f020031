/*
 * Shows a welcome screen whose confirmation ListButton asks the inherited listener, through
 * onSendConfirmationRequest, to send a confirmation. The fragment keeps no state of its own and
 * saves nothing across recreation.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.views.ListButton;

public class WelcomeFragment extends CommunityFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_welcome_fragment, container, false);
		ListButton confirmationButton = (ListButton) view.findViewById(R.id.welcome_request_confirmation);
		confirmationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onSendConfirmationRequest();
			}
		});
		return view;
	}
}
