/*
 * Drives the social plug-in the way the native loader would, signing in and out against the
 * simulation server and checking the reports logged at NativeInvoker under RESULT. The signIn
 * helper fills the dialog's two fields and presses a button, idling the main looper before and
 * after so that the dialog is shown and the work its click posts gets run. The tests cover sign-in
 * success, refusal, empty fields and cancel, sign-out with and without a session, score and
 * achievement toasts, and the two titled alerts.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.nb.yjy158.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The social plug-in as the native loader drives it; results checked at NativeInvoker. */
public class SocialDebugTest extends PluginTestBase {
    /**
     * The trailing space ends the prefix, so a code and a message can follow it.
     */
    private static final String RESULT = "nativeOnSocialResult com/elravik/framework/SocialDebug4 ";

    /** Opens the sign-in dialog, types name and password and presses the button. */
    private void signIn(SocialDebug social, String name, String password, int button) {
        social.signIn();
        // latestDialog idles the looper first, so the dialog that signIn posts is the one
        // returned.
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.txt_username)).setText(name);
        ((EditText) dialog.findViewById(R.id.txt_password)).setText(password);
        dialog.getButton(button).performClick();
        // Runs whatever the button press posted before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInThenSignOut() throws Exception {
        server.addUser("sofia", "pw1");
        SocialDebug social = new SocialDebug(activity);
        signIn(social, "sofia", "pw1", DialogInterface.BUTTON_POSITIVE);
        // A successful sign-in reports code 5 with the user name as the message.
        awaitNative(RESULT + "5 sofia");
        assertTrue(social.isLogined());

        social.signOut();
        // Signing out of an open session reports code 7.
        awaitNative(RESULT + "7 ");
        assertFalse(social.isLogined());
    }

    @Test
    public void refusedEmptyOrCancelledSignInFails() throws Exception {
        server.addUser("sam", "right");
        SocialDebug social = new SocialDebug(activity);
        signIn(social, "sam", "wrong", DialogInterface.BUTTON_POSITIVE);
        // A wrong password is refused with code 6.
        awaitNative(RESULT + "6 ");
        signIn(social, "sam", "", DialogInterface.BUTTON_POSITIVE);
        // An empty password also gives code 6, with a message of its own.
        awaitNative(RESULT + "6 username or password is empty");
        signIn(social, "sam", "right", DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels with code 6 too.
        awaitNative(RESULT + "6 the login has been canceled");
        assertFalse(social.isLogined());
    }

    @Test
    public void signOutWhenNotLoggedInSendsNoRequest() throws Exception {
        new SocialDebug(activity).signOut();
        // When not logged in, sign-out reports code 8 at once.
        awaitNative(RESULT + "8 not need logout");
        Thread.sleep(500);
        // After half a second, the test checks that no onResponse line was logged and that there
        // is a single NativeInvoker line, so construction reported nothing either.
        assertTrue(ShadowLog.getLogsForTag("onResponse").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag(NativeInvoker.TAG).size());
    }

    @Test
    public void submitScoreAndUnlockAchievementToastAndReport() throws Exception {
        SocialDebug social = new SocialDebug(activity);
        // Score submission reports code 1 and shows a toast with the same text.
        social.submitScore("board", 42);
        awaitNative(RESULT + "1 success to submit");
        assertTrue(ShadowToast.showedToast("success to submit"));
        social.unlockAchievement("first");
        // Unlocking an achievement reports code 3.
        awaitNative(RESULT + "3 success to unlock");
        assertTrue(ShadowToast.showedToast("success to unlock"));
    }

    @Test
    public void leaderboardAndAchievementsShowTitledAlerts() {
        SocialDebug social = new SocialDebug(activity);
        social.showLeaderboard("board");
        AlertDialog rank = latestDialog();
        assertEquals(activity.getString(R.string.plugin_rank), shadowOf(rank).getTitle());
        // The positive button dismisses the leaderboard alert.
        rank.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rank.isShowing());

        social.showAchievements();
        AlertDialog achievements = latestDialog();
        assertEquals(activity.getString(R.string.plugin_achievement),
                shadowOf(achievements).getTitle());
        // The achievements alert stays showing until it is dismissed.
        assertTrue(achievements.isShowing());
    }
}
