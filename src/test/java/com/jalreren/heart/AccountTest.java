/*
 * Each test drives real activities under Robolectric: it fills fields, clicks, then checks which
 * activity was started, what the preferences hold and what the cloud recorded. The helpers open,
 * click, started, waitFor, prefs, cloud and dialogText are inherited from RunningHosts. Cloud
 * answers arrive asynchronously, so results that depend on them are awaited with waitFor. Form
 * validation is checked right after the click, because it has to stop the request before anything
 * is sent.
 */
package com.jalreren.heart;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.jalreren.heart.model.User;
import com.jalreren.heart.model.UserSessions;
import com.jalreren.heart.service.api.AnimusCloudAPI;
import com.jalreren.heart.service.api.UserInfoInterface;
import com.jalreren.heart.ui.activity.ForeignAccessActivity;
import com.jalreren.heart.ui.activity.ForgotPasswordActivity;
import com.jalreren.heart.ui.activity.LandingActivity;
import com.jalreren.heart.ui.activity.LoginActivity;
import com.jalreren.heart.ui.activity.MyHomeActivity;
import com.jalreren.heart.ui.activity.RegistrationActivity;
import com.jalreren.heart.ui.activity.SetNewPasswordActivity;
import com.jalreren.heart.ui.activity.VerifyResetPasswordActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account jobs: landing, sign up, log in, password reset and log out, against the cloud
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends RunningHosts {

    @Test
    public void landingOpensSignUpLoginAndTheTerms() {
        // started is checked after every click, so each link is matched to its own Intent.
        LandingActivity landing = open(LandingActivity.class);
        click(landing.findViewById(R.id.l_new_user));
        started(RegistrationActivity.class);
        click(landing.findViewById(R.id.l_already_user));
        started(LoginActivity.class);
        click(landing.findViewById(R.id.l_terms_of_service));
        // Terms and privacy both open ForeignAccessActivity and are told apart only by the URL_KEY
        // extra.
        assertEquals(Configs.URL_TERM_OF_SERVICE, started(ForeignAccessActivity.class).getStringExtra(ForeignAccessActivity.URL_KEY));
        click(landing.findViewById(R.id.l_privacy_policy));
        assertEquals(Configs.URL_PRIVACY_POLICY, started(ForeignAccessActivity.class).getStringExtra(ForeignAccessActivity.URL_KEY));
    }

    @Test
    public void landingSendsASignedInUserHomeWithANewRasToken() {
        signedIn();
        // signedIn must leave a RAS token, or oldRasToken.equals below would throw.
        String oldRasToken = prefs().getUserSessions().getRasToken();
        open(LandingActivity.class);
        // Home opens at once, and the new RAS token arrives afterwards, hence waitFor rather than
        // an assert.
        started(MyHomeActivity.class);
        waitFor(() -> !oldRasToken.equals(prefs().getUserSessions().getRasToken()));
        assertNotNull(prefs().getUserSessions().getRasToken());
    }

    @Test
    public void landingLogsOutAUserTheCloudNoLongerKnows() {
        // The stored session's access token is one the cloud refuses, so opening the landing has
        // to log out.
        prefs().setUser(new Gson().fromJson("{\"id\":\"7\",\"email\":\"old@home.example\"}", User.class));
        prefs().setSessions(new Gson().fromJson("{\"access_token\":\"expired\",\"user_id\":\"7\"}", UserSessions.class));
        open(LandingActivity.class);
        // After logout the stored User and session are objects with null fields, not null, since
        // getId and getAccessToken are called on them.
        waitFor(() -> prefs().getUser().getId() == null);
        assertNull(prefs().getUserSessions().getAccessToken());
        started(LoginActivity.class);
    }

    /**
     * Fills all five fields and clicks register, so each call submits the form once.
     */
    private static void fillRegistration(RegistrationActivity screen, String name, String email, String password, String confirm, boolean terms) {
        ((EditText) screen.findViewById(R.id.reg_username)).setText(name);
        ((EditText) screen.findViewById(R.id.reg_email)).setText(email);
        ((EditText) screen.findViewById(R.id.reg_password)).setText(password);
        ((EditText) screen.findViewById(R.id.password_confirm_edit)).setText(confirm);
        ((CheckBox) screen.findViewById(R.id.reg_pp_checkbox)).setChecked(terms);
        click(screen.findViewById(R.id.reg_register));
    }

    @Test
    public void signUpRegistersStoresAndOpensLogin() {
        RegistrationActivity screen = open(RegistrationActivity.class);
        fillRegistration(screen, "Bob", "bob@home.example", "pw12345", "pw12345", true);
        // Waits for both the cloud account and the stored user, then checks that the stored id is
        // the cloud's.
        waitFor(() -> cloud.account("bob@home.example") != null && prefs().getUser() != null);
        assertEquals(cloud.account("bob@home.example").id, prefs().getUser().getId());
        waitFor(screen::isFinishing);
        assertEquals(app().getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        started(LoginActivity.class);
    }

    @Test
    public void signUpChecksTheFormBeforeSending() {
        RegistrationActivity screen = open(RegistrationActivity.class);
        // The errors are asserted without waiting, so validation must run synchronously on the
        // click.
        fillRegistration(screen, "", "", "", "", false);
        assertNotNull(((CheckBox) screen.findViewById(R.id.reg_pp_checkbox)).getError());
        assertEquals(app().getString(R.string.user_name_empty), ((EditText) screen.findViewById(R.id.reg_username)).getError().toString());
        assertEquals(app().getString(R.string.email_cannot_empty), ((EditText) screen.findViewById(R.id.reg_email)).getError().toString());
        assertEquals(app().getString(R.string.password_cannot_empty), ((EditText) screen.findViewById(R.id.reg_password)).getError().toString());
        // The second pass fixes name and terms but breaks the email and the confirmation.
        fillRegistration(screen, "Bob", "not-an-email", "pw12345", "other", true);
        assertEquals(app().getString(R.string.confirm_password_not_match), ((EditText) screen.findViewById(R.id.password_confirm_edit)).getError().toString());
        assertEquals(app().getString(R.string.email_not_valid), ((EditText) screen.findViewById(R.id.reg_email)).getError().toString());
        // No request at all proves both invalid forms were stopped before sending.
        assertTrue(cloud.requests().isEmpty());
    }

    @Test
    public void signUpWithATakenEmailShowsTheFailure() {
        // The account exists before sign-up, so the cloud refuses the email.
        cloud.addAccount("bob@home.example", "x", "Bob");
        RegistrationActivity screen = open(RegistrationActivity.class);
        fillRegistration(screen, "Bob", "bob@home.example", "pw12345", "pw12345", true);
        waitFor(() -> dialogText().contains(app().getString(R.string.register_failed)));
        // A failed sign-up stores no user.
        assertNull(prefs().getUser());
    }

    /**
     * Opens a fresh LoginActivity for every attempt.
     */
    private static LoginActivity logIn(String email, String password) {
        LoginActivity screen = open(LoginActivity.class);
        ((EditText) screen.findViewById(R.id.log_username)).setText(email);
        ((EditText) screen.findViewById(R.id.log_password)).setText(password);
        click(screen.findViewById(R.id.log_login));
        return screen;
    }

    @Test
    public void logInStoresSessionUserAndRasTokenThenOpensHomes() {
        CloudStub.Account account = cloud.addAccount("ann@home.example", "secret1", "Ann");
        LoginActivity screen = logIn("ann@home.example", "secret1");
        waitFor(screen::isFinishing);
        // The session's user id must match the account the cloud created, and the profile must be
        // stored as well.
        assertEquals(account.id, prefs().getUserSessions().getUserId());
        assertNotNull(prefs().getUserSessions().getAccessToken());
        assertNotNull(prefs().getUserSessions().getRasToken());
        assertEquals("ann@home.example", prefs().getUser().getEmail());
        started(MyHomeActivity.class);
    }

    /**
     * Walks the ContextWrapper chain from the dialog's context down to the screen or the first
     * non-wrapper, comparing identity. A ContextThemeWrapper around the activity unwraps to the
     * activity and gives true.
     */
    private static boolean shownOn(Dialog dialog, Context screen) {
        Context context = dialog.getContext();
        while (context != screen && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context == screen;
    }

    @Test
    public void logInRefusesAWrongPasswordAndEmptyFields() {
        cloud.addAccount("ann@home.example", "secret1", "Ann");
        logIn("ann@home.example", "wrong");
        waitFor(() -> dialogText().contains(app().getString(R.string.wrong_email_or_password)));
        // A refused login stores no session at all.
        assertNull(prefs().getUserSessions());

        // a user who leaves before the cloud answers gets no alert on the closed screen
        ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) left.get().findViewById(R.id.log_username)).setText("ann@home.example");
        ((EditText) left.get().findViewById(R.id.log_password)).setText("wrong");
        // The first request is sent, then its screen is destroyed before the cloud answers.
        left.get().findViewById(R.id.log_login).performClick();
        left.pause().stop().destroy();
        LoginActivity again = logIn("ann@home.example", "wrong");
        // The check on the destroyed screen runs only once the new screen's alert is up.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && shownOn(ShadowDialog.getLatestDialog(), again));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog && shownOn(d, left.get())));

        // Empty fields are refused on the click, without waiting for the cloud.
        LoginActivity empty = logIn("", "");
        assertEquals(app().getString(R.string.email_cannot_empty), ((EditText) empty.findViewById(R.id.log_username)).getError().toString());
        assertEquals(app().getString(R.string.password_cannot_empty), ((EditText) empty.findViewById(R.id.log_password)).getError().toString());
    }

    @Test
    public void passwordResetWithTheMailedCode() {
        // The address has capitals, a digit and a hyphen in its domain and has to pass the email
        // check. "ann@home" below is refused.
        cloud.addAccount("ann@Mail.home-2.example", "old", "Ann");
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
        ((EditText) forgot.findViewById(R.id.edt_email)).setText("ann@home");
        click(forgot.findViewById(R.id.btn_send));
        assertEquals(app().getString(R.string.email_not_valid), ((EditText) forgot.findViewById(R.id.edt_email)).getError().toString());
        // An invalid email sends no mail.
        assertTrue(cloud.outbox().isEmpty());
        ((EditText) forgot.findViewById(R.id.edt_email)).setText("ann@Mail.home-2.example");
        click(forgot.findViewById(R.id.btn_send));
        waitFor(forgot::isFinishing);
        Intent verify = started(VerifyResetPasswordActivity.class);
        // Element 1 of the first mail is the code that is typed in later.
        String code = cloud.outbox().get(0)[1];

        VerifyResetPasswordActivity verifying = open(VerifyResetPasswordActivity.class, verify);
        ((EditText) verifying.findViewById(R.id.edt_code)).setText("000000");
        // A code that doesn't match the mail has to show the incorrect-code alert.
        click(verifying.findViewById(R.id.btn_submit));
        waitFor(() -> dialogText().contains(app().getString(R.string.code_was_incorrect)));
        // The alert is dismissed before the right code is tried.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ((EditText) verifying.findViewById(R.id.edt_code)).setText(code);
        click(verifying.findViewById(R.id.btn_submit));
        waitFor(verifying::isFinishing);
        Intent setNew = started(SetNewPasswordActivity.class);
        // The accepted code travels to the next screen as the "code" extra.
        assertEquals(code, setNew.getStringExtra("code"));

        SetNewPasswordActivity setting = open(SetNewPasswordActivity.class, setNew);
        ((EditText) setting.findViewById(R.id.edt_password)).setText("new-pw");
        ((EditText) setting.findViewById(R.id.edt_confirm_password)).setText("new-pw");
        click(setting.findViewById(R.id.btn_submit));
        waitFor(setting::isFinishing);
        started(LoginActivity.class);

        // The new password must work for a real login.
        LoginActivity login = logIn("ann@Mail.home-2.example", "new-pw");
        waitFor(login::isFinishing);
        assertNotNull(prefs().getUserSessions().getAccessToken());
    }

    @Test
    public void logOutEndsTheCloudSessionAndClearsTheStore() {
        signedIn();
        UserSessions session = prefs().getUserSessions();
        MyHomeActivity home = open(MyHomeActivity.class);
        click(home.findViewById(R.id.log_out_textview));
        waitFor(() -> prefs().getUserSessions().getAccessToken() == null);
        // Logout also clears the latest Heart, not only the cloud session.
        assertNull(prefs().getUser().getId());
        assertNull(prefs().getLatestHeart());
        started(LandingActivity.class);
        // Requests are recorded as "METHOD path".
        assertTrue(cloud.requests().contains("DELETE /api/v1/sign_out"));
        // A one-element array, so the anonymous callback can write the answer.
        final String[] answer = new String[1];
        // The old session is used directly against the cloud, to prove it ended on the server and
        // not only in local storage.
        AnimusCloudAPI.getUserInfo(session, new UserInfoInterface() {
            @Override
            public void onSuccess(User user) {
                answer[0] = "still signed in";
            }

            @Override
            public void onError(String msg) {
                answer[0] = msg;
            }
        });
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0], answer[0].contains("Unauthorized"));
    }
}
