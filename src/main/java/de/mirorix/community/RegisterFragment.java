/*
 * Shows a registration form with first name, last name, email, a password pair and a subscription
 * checkbox, and copies its contents to and from Bundles under the public key constants.
 * onCreateView fills the form from saved state if there is any, otherwise from the fragment
 * arguments. The register button, onPause and onSaveInstanceState all snapshot the form through
 * fillBundle: the first two hand a new Bundle to the inherited listener, and the last writes into
 * outState. fillBundle and loadFromBundle must therefore use the same keys and value types.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.views.PasswordView;

public class RegisterFragment extends CommunityFragment {
	/**
	 * Keys shared by fillBundle and loadFromBundle; being public, other classes can use them to
	 * read a snapshot or build the initial arguments.
	 */
	public static final String FIRSTNAME_KEY = "firstname";
	public static final String LASTNAME_KEY = "lastname";
	public static final String EMAIL_KEY = "email";
	public static final String PASSWORD_KEY = "password";
	public static final String PASSWORD_REPEATED_KEY = "passwordRepeated";
	public static final String SUBSCRIBE_KEY = "subscribe";

	private EditText mFirstnameEdit;
	private EditText mLastnameEdit;
	private EditText mEmailEdit;
	private PasswordView mPasswordView;
	private CheckBox mSubscribeCheck;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_register_fragment, container, false);
		mFirstnameEdit = (EditText) view.findViewById(R.id.community_register_firstname_edit);
		mLastnameEdit = (EditText) view.findViewById(R.id.community_register_lastname_edit);
		mEmailEdit = (EditText) view.findViewById(R.id.community_register_email_edit);
		mPasswordView = (PasswordView) view.findViewById(R.id.community_register_password_view);
		mSubscribeCheck = (CheckBox) view.findViewById(R.id.community_register_subscribe_checkbox);
		// A non-null saved state wins over the arguments, so text typed before a recreation
		// replaces the initial values the fragment was created with.
		if (savedInstanceState != null) {
			loadFromBundle(savedInstanceState);
		} else {
			loadFromBundle(getArguments());
		}

		Button register = (Button) view.findViewById(R.id.community_register_register_button);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a fresh Bundle, so the listener receives values captured at
				// click time rather than a live view of the form.
				Bundle bundle = new Bundle();
				fillBundle(bundle);
				mListener.onRegisterRequest(bundle);
			}
		});

		// Because the checkbox has a very big inner padding and the annotation
		// is a multi-line textview which is positioned under the checkbox, this
		// setting is necessary to create room for the checkbox.
		TextView annotation = (TextView) view.findViewById(R.id.community_register_subscribe_description);
		// The left padding is set to the checkbox's compound padding, so the description text
		// starts at the same x offset as the checkbox's own label.
		annotation.setPadding(mSubscribeCheck.getCompoundPaddingLeft(), 0, 0, 0);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The form is written into outState before the superclass call, alongside whatever state
		// the superclass stores.
		fillBundle(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		Bundle bundle = new Bundle();
		fillBundle(bundle);
		// Every pause hands a snapshot to the listener, so the form contents are offered for
		// keeping even when no instance state is saved.
		mListener.onSaveRegisterBundleRequest(bundle);
		super.onPause();
	}

	private void fillBundle(Bundle bundle) {
		// The fields are only set in onCreateView, so this guard leaves the bundle untouched when
		// no view was ever created; checking one field is enough because all are assigned
		// together.
		if (mFirstnameEdit != null) {
			bundle.putString(RegisterFragment.FIRSTNAME_KEY, mFirstnameEdit.getText().toString());
			bundle.putString(RegisterFragment.LASTNAME_KEY, mLastnameEdit.getText().toString());
			bundle.putString(RegisterFragment.EMAIL_KEY, mEmailEdit.getText().toString());
			bundle.putString(RegisterFragment.PASSWORD_KEY, mPasswordView.getPassword());
			bundle.putString(RegisterFragment.PASSWORD_REPEATED_KEY, mPasswordView.getPasswordRepeated());
			bundle.putBoolean(RegisterFragment.SUBSCRIBE_KEY, mSubscribeCheck.isChecked());
		}
	}

	private void loadFromBundle(Bundle bundle) {
		// Keys missing from the bundle yield null strings and false for the subscription flag, so
		// an empty bundle produces blank fields and an unchecked box.
		mFirstnameEdit.setText(bundle.getString(RegisterFragment.FIRSTNAME_KEY));
		mLastnameEdit.setText(bundle.getString(RegisterFragment.LASTNAME_KEY));
		mEmailEdit.setText(bundle.getString(RegisterFragment.EMAIL_KEY));
		mPasswordView.setPassword(bundle.getString(RegisterFragment.PASSWORD_KEY));
		mPasswordView.setPasswordRepeated(bundle.getString(RegisterFragment.PASSWORD_REPEATED_KEY));
		mSubscribeCheck.setChecked(bundle.getBoolean(RegisterFragment.SUBSCRIBE_KEY));
	}
}
