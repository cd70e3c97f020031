package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.bundles.LoginData;

/**
 * Base of the community screens (intro, login, registration, user area). Their requests go to
 * the hosting activity through {@link ICommunityFragmentListener}; mListener is null when the host
 * doesn't implement it.
 */
public abstract class CommunityFragment extends Fragment {

    /**
     * The requests of the community screens, implemented by the hosting activity.
     */
    public interface ICommunityFragmentListener {

        void onAutoLoginRequest(LoginData loginData);

        void onLoginRequest(LoginData loginData);

        void onShowLoginRequest();

        void onShowRegisterRequest();

        void onShowRequestNewPasswordRequest(String email);

        void onSendConfirmationRequest();

        void onNewPasswordRequest(String email);

        void onSetNewPasswordRequest(String password, String passwordRepeated);

        void onRegisterRequest(Bundle registerBundle);

        void onSaveRegisterBundleRequest(Bundle registerBundle);

        void changeTabRequest(String tag);

        void onEditProfileRequest();

        void onSaveProfileRequest();

        void onChangePasswordRequest(String oldPassword, String newPassword, String newPasswordRepeated, boolean subscribeNewsletter);

        void onLogoutRequest();
    }

    protected ICommunityFragmentListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ICommunityFragmentListener) {
            mListener = (ICommunityFragmentListener) activity;
        } else {
            mListener = null;
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }
}
