package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.views.PasswordView;

/**
 * Account settings of the member (a tab of the user area): change the password, subscribe to the
 * newsletter, log out.
 */
public class MyAccountFragment extends CommunityFragment {

    private EditText mOldPasswordEdit;
    private PasswordView mPasswordView;
    private CompoundButton mSubscribeSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.community_myaccount_fragment, container, false);
        mOldPasswordEdit = (EditText) view.findViewById(R.id.community_account_old_password_edit);
        mPasswordView = (PasswordView) view.findViewById(R.id.community_account_password_view);
        mSubscribeSwitch = (CompoundButton) view.findViewById(R.id.community_account_subscribe_switch);

        final User user = UserData.getUser();
        mSubscribeSwitch.setChecked(user != null && user.subscribedToNewsletter());

        view.findViewById(R.id.community_account_change_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The old password goes along only with a new one, so the newsletter choice is saved without it.
                    final String password = mPasswordView.getPassword();
                    mListener.onChangePasswordRequest(password.length() > 0 ? mOldPasswordEdit.getText().toString() : null, password,
                            mPasswordView.getPasswordRepeated(), mSubscribeSwitch.isChecked());
                }
            }
        });
        view.findViewById(R.id.community_account_logout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLogoutRequest();
                }
            }
        });
        return view;
    }

    /**
     * Empties the password fields after the password was changed.
     */
    public void clearPasswords() {
        if (mOldPasswordEdit != null) {
            mOldPasswordEdit.setText("");
            mPasswordView.setPassword("");
            mPasswordView.setPasswordRepeated("");
        }
    }
}
