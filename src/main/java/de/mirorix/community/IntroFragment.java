package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.Limes.R;

/**
 * First community screen for members not logged in: what the community offers, with the way to
 * the login and to the registration.
 */
public class IntroFragment extends CommunityFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.community_intro_fragment, container, false);
        view.findViewById(R.id.community_intro_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShowLoginRequest();
                }
            }
        });
        view.findViewById(R.id.community_intro_register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShowRegisterRequest();
                }
            }
        });
        // Signing in with Facebook is not offered: the login goes through the community account.
        final View facebookButton = view.findViewById(R.id.community_facebook_login_button);
        if (facebookButton != null) {
            facebookButton.setVisibility(View.GONE);
        }
        return view;
    }
}
