/*
 * Drives the debug user plug-in the way the native loader would and checks its reports at
 * NativeInvoker under RESULT. Its static helpers are shared with IAPDebugTest: results lists the
 * reports after a prefix in log order, settle lets late reports arrive so that counts can be
 * checked, and fillAndPress answers whatever dialog is latest. loggedIn registers a user at the
 * simulation server, logs in through the dialog and returns the plug-in once code 2 arrives.
 * Several tests count reports after settle to show that a path sent nothing, since an extra
 * request would bring an extra report.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.nb.yjy158.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The debug user plug-in as the native loader drives it; results checked at NativeInvoker. */
public class UserDebugTest extends PluginTestBase {
    /**
     * The trailing space separates the prefix from the code.
     */
    static final String RESULT = "nativeOnUserResult com/elravik/framework/UserDebug32 ";

    /** The NativeInvoker lines starting with prefix, without it. */
    static List<String> results(String prefix) {
        // Keeps log order so that tests can compare the whole sequence; cutting off the prefix
        // leaves entries such as "0 init success".
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeInvoker.TAG))
            if (item.msg.startsWith(prefix))
                out.add(item.msg.substring(prefix.length()));
        return out;
    }

    /** Runs the main looper for a while, so that anything still under way can arrive. */
    static void settle() throws InterruptedException {
        // 25 rounds of 20 ms move both the looper clock and real time on by about half a second.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Acts on the latest dialog, so the login dialog must already have been posted; latestDialog
     * idles the looper so that it is shown.
     */
    static void fillAndPress(String user, String password, int button) {
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.txt_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.txt_password)).setText(password);
        dialog.getButton(button).performClick();
    }

    /**
     * Adds the user to the server first, so the login is accepted and reports code 2 with the user
     * name.
     */
    UserDebug loggedIn(String user, String password) throws InterruptedException {
        server.addUser(user, password);
        UserDebug plugin = new UserDebug(activity);
        plugin.login();
        fillAndPress(user, password, AlertDialog.BUTTON_POSITIVE);
        awaitNative(RESULT + "2 " + user);
        return plugin;
    }

    @Test
    public void initReportsOnceOneSecondAfterCreation() throws Exception {
        new UserDebug(activity);
        // 999 ms is just short of the one-second delay, so no report may exist yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(new ArrayList<>(), results(RESULT));
        awaitNative(RESULT + "0 init success");
        settle();
        // After settling, exactly one init report may exist.
        assertEquals(List.of("0 init success"), results(RESULT));
    }

    @Test
    public void loginAtServerReportsTokenExt() throws Exception {
        UserDebug plugin = loggedIn("alice", "pw-a");
        assertTrue(plugin.isLogined());
    }

    @Test
    public void loginEmptyFieldCancelAndRefusedUser() throws Exception {
        server.addUser("carol", "pw-c");
        UserDebug plugin = new UserDebug(activity);
        plugin.login();
        // An empty password is expected to report code 5 without reaching the server.
        fillAndPress("carol", "", AlertDialog.BUTTON_POSITIVE);
        awaitNative(RESULT + "5 username or password is empty");
        plugin.login();
        // The negative button on the fresh login dialog cancels with code 6.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitNative(RESULT + "6 the login has been canceled");
        plugin.login();
        fillAndPress("carol", "wrong", AlertDialog.BUTTON_POSITIVE);
        // A refused login reports code 5 with the server's JSON body as the message.
        awaitNative(RESULT + "5 {\"errMsg\":\"wrong username or password\"}");
        assertFalse(plugin.isLogined());
        settle();
        // The empty field sent nothing: the server would have refused it with a second errMsg.
        assertEquals(2, results(RESULT).stream().filter(r -> r.startsWith("5 ")).count());
    }

    @Test
    public void logoutAtServerThenNotNeeded() throws Exception {
        UserDebug plugin = loggedIn("bob", "pw-b");
        // Logging out of the open session reports code 7.
        plugin.logout();
        awaitNative(RESULT + "7 ");
        assertFalse(plugin.isLogined());
        // A second logout finds no session and reports code 8.
        plugin.logout();
        awaitNative(RESULT + "8 not need logout");
        settle();
        // Nothing sent: the server, with the session closed, would have answered with another 8.
        assertEquals(1, results(RESULT).stream().filter(r -> r.startsWith("8 ")).count());
    }

    @Test
    public void exitYesReportsNoDoesNot() throws Exception {
        UserDebug plugin = new UserDebug(activity);
        plugin.exit();
        AlertDialog dialog = latestDialog();
        assertEquals("Exit the game?", shadowOf(dialog).getMessage().toString());
        // No is pressed first, so only the later Yes may report code 12.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        plugin.exit();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitNative(RESULT + "12 exit");
        // Both presses reach the GL thread in order, so a report for No would be here already.
        assertEquals(1, results(RESULT).stream().filter(r -> r.startsWith("12 ")).count());
    }

    @Test
    public void showDialogShowsTheNamedStrings() {
        // These are resource names, which the plug-in looks up.
        new UserDebug(activity).showDialog("plugin_rank", "plugin_achievement");
        ShadowAlertDialog dialog = shadowOf(latestDialog());
        assertEquals("Leaderboard", dialog.getTitle().toString());
        assertEquals("Achievements", dialog.getMessage().toString());
    }
}
