/*
 * Turns community fragment requests into CommunityApi calls and swaps fragments by their outcome.
 * Each request builds a task with newTask, keeps it in mTask, and starts the call. The task gets a
 * listener that maps the returned message to a dialog and the next fragment. On first creation it
 * picks the first screen: the user area, or an immediate result, when already logged in. Otherwise
 * it opens auto login when the stored data ask for it, and the intro if not. mRegisteredEmail is
 * the only own state saved across recreation.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.bundles.LoginData;

/**
 * The community: intro, login, registration, password reset and - once logged in - the user area
 * (profile, edit profile, account). Started for a result (e.g. before writing a comment) it ends
 * with RESULT_OK as soon as the member is logged in.
 */
public class CommunityActivity extends CommunityTaskActivity implements CommunityFragment.ICommunityFragmentListener {

    /**
     * Bundle key under which mRegisteredEmail survives recreation of the activity.
     */
    private static final String KEY_REGISTERED_EMAIL = "registeredEmail";

    private final CommunityBundles mBundles = new CommunityBundles();
    private CommunityApi mApi;
    /**
     * E-mail of a registration that succeeded in this activity, and null before that.
     * onSendConfirmationRequest falls back to the stored login user when it is null.
     */
    private String mRegisteredEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);

        // A "headerText" extra replaces the default community title.
        final String header = getIntent().getStringExtra("headerText");
        if (header != null) {
            setActionBarTitle(header);
        } else {
            setActionBarTitle(R.string.Community);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mApi = new CommunityApi(this);
        // On recreation the fragment manager restores the fragments itself. Returning here skips
        // the first-screen choice, which would otherwise add a second first fragment.
        if (savedInstanceState != null) {
            mRegisteredEmail = savedInstanceState.getString(KEY_REGISTERED_EMAIL);
            return;
        }

        if (UserData.userLoggedIn()) {
            // A caller that only needs a logged-in member gets RESULT_OK at once, and no screen is
            // shown.
            if (isStartedForResult()) {
                setResult(RESULT_OK);
                finish();
            } else {
                showUserArea();
            }
        } else {
            final LoginData loginData = mBundles.loadLoginData();
            // The stored login data go to AutoLoginFragment under "loginData". With no auto-login
            // the intro screen comes first.
            if (loginData.autoLogin()) {
                final AutoLoginFragment fragment = new AutoLoginFragment();
                final Bundle args = new Bundle();
                args.putParcelable("loginData", loginData);
                fragment.setArguments(args);
                setAsFirstFragment(fragment);
            } else {
                setAsFirstFragment(new IntroFragment());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_REGISTERED_EMAIL, mRegisteredEmail);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of Back is handled. If the user area is resumed and finishEditMode
        // returns true, the event is consumed, so Back ends the edit mode instead of leaving the
        // screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            final UserFragment userFragment = getFragment(UserFragment.class);
            if (userFragment != null && userFragment.isResumed() && userFragment.finishEditMode()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // ------------------------------------------------------------------ fragment requests

    @Override
    public void onAutoLoginRequest(final LoginData loginData) {
        // automatic = true makes a failed login fall back to the login form filled with these
        // data.
        runLogin(loginData, true);
    }

    @Override
    public void onLoginRequest(LoginData loginData) {
        runLogin(loginData, false);
    }

    @Override
    public void onShowLoginRequest() {
        setFragment(new LoginFragment());
    }

    @Override
    public void onShowRegisterRequest() {
        final RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(mBundles.loadRegisterBundle());
        setFragment(fragment);
    }

    @Override
    public void onShowRequestNewPasswordRequest(String email) {
        final RequestNewPasswordFragment fragment = new RequestNewPasswordFragment();
        final Bundle args = new Bundle();
        final LoginData loginData = new LoginData();
        loginData.setUser(email);
        args.putParcelable("loginData", loginData);
        fragment.setArguments(args);
        setFragment(fragment);
    }

    @Override
    public void onSendConfirmationRequest() {
        // The address of a registration just made here wins over the stored login user. For
        // example, after registering with a new address, the confirmation goes to that address
        // even if another user was stored.
        final String email = mRegisteredEmail != null ? mRegisteredEmail : mBundles.loadLoginData().getUser();
        mTask = newTask(mApi, R.string.Wird_gesendet____, new ApiRequestTask.IMessageListener() {
            @Override
            public void onMessageOccurred(ApiRequestTask.IMessage message) {
                createAndShowDialog(message.getResourceIdentifier());
            }
        });
        mTask.sendConfirmation(email);
    }

    @Override
    public void onNewPasswordRequest(String email) {
        mTask = newTask(mApi, R.string.Wird_gesendet____, new ApiRequestTask.IMessageListener() {
            @Override
            public void onMessageOccurred(ApiRequestTask.IMessage message) {
                createAndShowDialog(message.getResourceIdentifier());
                // Only after NEW_PASSWORD_REQUESTED is the request screen popped, going back to
                // the previous one. After any other message it stays so the member can try again.
                if (message == CommunityMessage.NEW_PASSWORD_REQUESTED) {
                    getSupportFragmentManager().popBackStack();
                }
            }
        });
        mTask.requestNewPassword(email);
    }

    @Override
    public void onSetNewPasswordRequest(String password, String passwordRepeated) {
        // The member's current newsletter setting is passed along so that setting the password
        // keeps it. It is false when there is no user.
        final boolean subscribed = UserData.getUser() != null && UserData.getUser().subscribedToNewsletter();
        mTask = newTask(mApi, R.string._Wird_gespeichert____, new ApiRequestTask.IMessageListener() {
            @Override
            public void onMessageOccurred(ApiRequestTask.IMessage message) {
                createAndShowDialog(message.getResourceIdentifier());
                if (message == CommunityMessage.PASSWORD_CHANGED) {
                    onLoggedIn();
                }
            }
        });
        // No old password is sent. On PASSWORD_CHANGED the flow continues as a completed login
        // through onLoggedIn.
        mTask.changePassword(null, password, passwordRepeated, subscribed);
    }

    @Override
    public void onRegisterRequest(final Bundle registerBundle) {
        // The form is saved before sending, so onShowRegisterRequest can refill it if registration
        // fails. It is cleared only on success.
        mBundles.saveRegisterBundle(registerBundle);
        mTask = newTask(mApi, R.string.Wird_gesendet____, new ApiRequestTask.IMessageListener() {
            @Override
            public void onMessageOccurred(ApiRequestTask.IMessage message) {
                // On success the e-mail is kept for resending the confirmation, the saved form is
                // dropped, and the welcome screen becomes first. The dialog below shows for every
                // message.
                if (message == CommunityMessage.REGISTRATION_SUCCEEDED) {
                    mRegisteredEmail = registerBundle.getString(RegisterFragment.EMAIL_KEY);
                    mBundles.saveRegisterBundle(null);
                    setAsFirstFragment(new WelcomeFragment());
                }
                createAndShowDialog(message.getResourceIdentifier());
            }
        });
        mTask.register(registerBundle);
    }

    @Override
    public void onSaveRegisterBundleRequest(Bundle registerBundle) {
        mBundles.saveRegisterBundle(registerBundle);
    }

    @Override
    public void changeTabRequest(String tag) {
        // A tab was chosen while the profile is edited: the edit mode ends without saving.
        final UserFragment userFragment = getFragment(UserFragment.class);
        // The result of finishEditMode is ignored here. The tab is switched whether or not edit
        // mode was active.
        if (userFragment != null) {
            userFragment.finishEditMode();
            userFragment.selectTabByTag(tag);
        }
    }

    @Override
    public void onEditProfileRequest() {
        final UserFragment userFragment = getFragment(UserFragment.class);
        // The check keeps an active edit mode from being started a second time.
        if (userFragment != null && !userFragment.isInEditMode()) {
            userFragment.activateEditMode(true);
        }
    }

    @Override
    public void onSaveProfileRequest() {
        // Tabs are found by their class name as tag. Without the edit tab there is no profile to
        // save, so nothing is sent.
        final EditMyProfileFragment editFragment = (EditMyProfileFragment) getSupportFragmentManager().findFragmentByTag(
                EditMyProfileFragment.class.getName());
        if (editFragment == null) {
            return;
        }
        mTask = newTask(mApi, R.string._Wird_gespeichert____, new ApiRequestTask.IMessageListener() {
            @Override
            public void onMessageOccurred(ApiRequestTask.IMessage message) {
                createAndShowDialog(message.getResourceIdentifier());
                // Only after a successful save does the edit mode end and the profile tab show the
                // new data. On failure the edits stay open.
                if (message == CommunityMessage.PROFILE_SAVED) {
                    final UserFragment userFragment = getFragment(UserFragment.class);
                    if (userFragment != null) {
                        userFragment.finishEditMode();
                    }
                    final MyProfileFragment profileFragment = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag(
                            MyProfileFragment.class.getName());
                    if (profileFragment != null) {
                        profileFragment.showProfile();
                    }
                }
            }
        });
        mTask.saveProfile(editFragment.getProfile());
    }

    @Override
    public void onChangePasswordRequest(String oldPassword, String newPassword, String newPasswordRepeated, boolean subscribeNewsletter) {
        mTask = newTask(mApi, R.string._Wird_gespeichert____, new ApiRequestTask.IMessageListener() {
            @Override
            public void onMessageOccurred(ApiRequestTask.IMessage message) {
                createAndShowDialog(message.getResourceIdentifier());
                // Only on success are the account tab's password fields cleared. After a failure
                // the entries stay for correction.
                if (message == CommunityMessage.PASSWORD_CHANGED) {
                    final MyAccountFragment accountFragment = (MyAccountFragment) getSupportFragmentManager().findFragmentByTag(
                            MyAccountFragment.class.getName());
                    if (accountFragment != null) {
                        accountFragment.clearPasswords();
                    }
                }
            }
        });
        mTask.changePassword(oldPassword, newPassword, newPasswordRepeated, subscribeNewsletter);
    }

    @Override
    public void onLogoutRequest() {
        // Whatever message arrives, the tabs are removed first, then the intro becomes the first
        // fragment and the logout dialog is shown.
        mTask = newTask(mApi, 0, new ApiRequestTask.IMessageListener() {
            @Override
            public void onMessageOccurred(ApiRequestTask.IMessage message) {
                removeUserAreaTabs();
                setAsFirstFragment(new IntroFragment());
                createAndShowDialog(CommunityMessage.LOGOUT_SUCCEEDED.getResourceIdentifier());
            }
        });
        mTask.logout();
    }

    // ------------------------------------------------------------------ helpers

    private void runLogin(final LoginData loginData, final boolean automatic) {
        mTask = newTask(mApi, R.string._Wird_geladen_____, new ApiRequestTask.IMessageListener() {
            @Override
            public void onMessageOccurred(ApiRequestTask.IMessage message) {
                // After a successful login a required new password takes priority over entering
                // the user area or returning the result.
                if (message == CommunityMessage.LOGIN_SUCCEEDED) {
                    if (UserData.isNewPasswordRequired()) {
                        setAsFirstFragment(new NewPasswordFragment());
                    } else {
                        onLoggedIn();
                    }
                } else {
                    createAndShowDialog(message.getResourceIdentifier());
                    // On failure the dialog shows the reason. For an automatic attempt the login
                    // form also becomes first, filled with the stored data under KEY_LOGIN_DATA.
                    if (automatic) {
                        // The stored data no longer work: the member logs in by hand.
                        final LoginFragment fragment = new LoginFragment();
                        final Bundle args = new Bundle();
                        args.putParcelable(LoginFragment.KEY_LOGIN_DATA, loginData);
                        fragment.setArguments(args);
                        setAsFirstFragment(fragment);
                    }
                }
            }
        });
        mTask.login(loginData);
    }

    private void onLoggedIn() {
        // Shared end of a login and of setting a required new password: return RESULT_OK to a
        // caller, or open the user area.
        if (isStartedForResult()) {
            setResult(RESULT_OK);
            finish();
        } else {
            showUserArea();
        }
    }

    private void showUserArea() {
        final UserFragment fragment = new UserFragment();
        final Bundle args = new Bundle();
        // The user area opens on the tab index that UserData last stored.
        args.putInt(UserFragment.SELECTED_TAB_KEY, UserData.getLastTabIndex());
        fragment.setArguments(args);
        setAsFirstFragment(fragment);
    }

    /**
     * The tabs of the user area live in the activity's fragment manager; they go with the area.
     */
    private void removeUserAreaTabs() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Tags are the class names, the same tags that onSaveProfileRequest and
        // onChangePasswordRequest look up.
        for (Class<?> tabClass : new Class<?>[] {MyProfileFragment.class, EditMyProfileFragment.class, MyAccountFragment.class}) {
            final Fragment tab = getSupportFragmentManager().findFragmentByTag(tabClass.getName());
            if (tab != null) {
                transaction.remove(tab);
            }
        }
        // All found tabs go in one transaction, which is committed even when none was found.
        transaction.commit();
    }

    private boolean isStartedForResult() {
        // Android sets a calling activity only when this activity was started with
        // startActivityForResult.
        return getCallingActivity() != null;
    }
}
