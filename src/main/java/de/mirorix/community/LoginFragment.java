/*
 * Builds the login form, fills it once from the "loginData" argument or else from the stored login
 * data, and turns button and menu taps into requests to mListener. The login button sends a new
 * LoginData made of the trimmed e-mail, the untrimmed password and the switch state. The "forgot
 * password" menu item sends the trimmed e-mail, so the next screen can start from what was typed.
 * While no listener is set, taps send nothing.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.bundles.LoginData;

/**
 * Login form: e-mail, password and "keep login data" (which logs in automatically on the next
 * start). The action bar offers "forgot password". Argument "loginData" prefills the form.
 */
public class LoginFragment extends CommunityFragment {

    public static final String KEY_LOGIN_DATA = "loginData";

    private EditText mEmailEdit;
    private EditText mPasswordEdit;
    private CompoundButton mKeepDataSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for this fragment, and the
        // "forgot password" item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.community_login_fragment, container, false);
        mEmailEdit = (EditText) view.findViewById(R.id.community_login_email_edit);
        mPasswordEdit = (EditText) view.findViewById(R.id.community_login_password_edit);
        mKeepDataSwitch = (CompoundButton) view.findViewById(R.id.community_login_keepdata_switch);

        // Prefills only on first creation; after a recreate, the restored contents of the fields
        // are kept instead of being overwritten with the stored values.
        if (savedInstanceState == null) {
            LoginData loginData = getArguments() != null ? (LoginData) getArguments().getParcelable(KEY_LOGIN_DATA) : null;
            if (loginData == null) {
                // The lines below read this object without a null check, so loadLoginData has to
                // return an object.
                loginData = new CommunityBundles().loadLoginData();
            }
            // Only the e-mail and the switch are prefilled; the password field always starts
            // empty.
            mEmailEdit.setText(loginData.getUser());
            mKeepDataSwitch.setChecked(loginData.autoLogin());
        }

        view.findViewById(R.id.community_login_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The e-mail is trimmed but the password is not, so leading or trailing spaces
                    // in a password are kept.
                    mListener.onLoginRequest(new LoginData(mEmailEdit.getText().toString().trim(), mPasswordEdit.getText().toString(),
                            mKeepDataSwitch.isChecked()));
                }
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final MenuItem item = menu.add(Menu.NONE, R.id.community_login_menu_password, Menu.NONE, R.string.Passwort_vergessen);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.community_login_menu_password) {
            if (mListener != null) {
                mListener.onShowRequestNewPasswordRequest(mEmailEdit.getText().toString().trim());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
