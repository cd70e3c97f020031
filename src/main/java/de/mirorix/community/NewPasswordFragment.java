/*
 * Shows a PasswordView with a save button; a tap hands the new password and its repetition to
 * mListener.onSetNewPasswordRequest. Nothing here compares the two, so that check is left to the
 * listener.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.views.PasswordView;

/**
 * Asks a member who logged in with a reset password for a new one.
 */
public class NewPasswordFragment extends CommunityFragment {

    private PasswordView mPasswordView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.community_newpassword_fragment, container, false);
        mPasswordView = (PasswordView) view.findViewById(R.id.community_newpassword_password_view);
        view.findViewById(R.id.community_newpassword_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // While no listener is attached, the tap sends nothing.
                    mListener.onSetNewPasswordRequest(mPasswordView.getPassword(), mPasswordView.getPasswordRepeated());
                }
            }
        });
        return view;
    }
}
