/*
 * Drives the debug pay plug-in as the native loader would, against the simulation server that
 * PluginTestBase starts, and checks the result lines logged at NativeInvoker under RESULT. It
 * borrows UserDebugTest's helpers: fillAndPress answers the login dialog, results lists the
 * reported codes in log order, and settle gives late reports time to arrive. A pay call made while
 * logged out is expected to show the login dialog before the "Pay for ...?" dialog, so
 * awaitDialogAfter tells each new dialog from the one before it by identity. The login state is
 * reset before each test because it is set on the UserDebug class rather than on one plug-in.
 */
package com.elravik.framework;

import static com.elravik.framework.UserDebugTest.fillAndPress;
import static com.elravik.framework.UserDebugTest.results;
import static com.elravik.framework.UserDebugTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The debug pay plug-in as the native loader drives it; results checked at NativeInvoker. */
public class IAPDebugTest extends PluginTestBase {
    /**
     * The trailing space ends the prefix, so RESULT + "1 " matches code 1 with any message, an
     * empty one included.
     */
    static final String RESULT = "nativeOnPayResult com/elravik/framework/IAPDebug8 ";

    /**
     * Without this reset, a login kept from an earlier test would skip the login dialog that the
     * pay tests wait for.
     */
    @Before
    public void notLoggedIn() {
        UserDebug.setLoginState(false);
    }

    /**
     * Builds the goods table that payForProduct takes; the price stays a string such as "12.5".
     */
    static Hashtable<String, String> goods(String id, String name, String price) {
        Hashtable<String, String> goods = new Hashtable<>();
        goods.put("productId", id);
        goods.put("productName", name);
        goods.put("productPrice", price);
        return goods;
    }

    /** Waits until a dialog other than previous is shown, and returns it. */
    static AlertDialog awaitDialogAfter(AlertDialog previous) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds, and latestDialog idles the
        // main looper each round so that a dialog posted from another thread gets shown. The
        // identity check matters because the latest dialog stays the previous one until a new
        // dialog is created.
        for (int i = 0; i < 500; i++) {
            AlertDialog dialog = latestDialog();
            if (dialog != null && dialog != previous && dialog.isShowing())
                return dialog;
            Thread.sleep(20);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no new dialog");
        return null;
    }

    @Test
    public void initReportsOnce() throws Exception {
        new IAPDebug(activity);
        awaitNative(RESULT + "5 init success");
        // Half a second more lets a second init report arrive, which the exact one-item list would
        // then reject.
        settle();
        assertEquals(List.of("5 init success"), results(RESULT));
    }

    @Test
    public void payFlowLogsInThenPaysUnpaidCanceledAndPaid() throws Exception {
        server.addUser("dave", "pw-d");
        IAPDebug plugin = new IAPDebug(activity);
        plugin.payForProduct(goods("g1", "Sword", "6"));
        // While logged out, the first dialog to appear is the login dialog; null accepts any
        // showing dialog.
        AlertDialog login = awaitDialogAfter(null);
        fillAndPress("dave", "pw-d", AlertDialog.BUTTON_POSITIVE);
        AlertDialog pay = awaitDialogAfter(login);
        assertEquals("Pay for Sword?", shadowOf(pay).getMessage().toString());
        assertTrue(plugin.isLogined());
        // The server starts out unpaid, so confirming is expected to report code 1 with an empty
        // message and to leave an order id beginning with "order".
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitNative(RESULT + "1 ");
        assertTrue(plugin.mOrderId.startsWith("order"));

        plugin.payForProduct(goods("g2", "Shield", "12.5"));
        pay = awaitDialogAfter(pay);
        assertEquals("Pay for Shield?", shadowOf(pay).getMessage().toString());
        pay.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitNative(RESULT + "2 the pay has been canceled");

        // From here on the server answers as paid, so the same confirm reports code 0.
        server.setPaid(true);
        plugin.payForProduct(goods("g2", "Shield", "12.5"));
        awaitDialogAfter(pay).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitNative(RESULT + "0 ");
        // The init report from construction comes first, followed by the three pay results in the
        // order they were made.
        assertEquals(List.of("5 init success", "1 ", "2 the pay has been canceled", "0 "),
                results(RESULT));
    }

    @Test
    public void payFailsWithoutNetworkGoodsOrLogin() throws Exception {
        IAPDebug plugin = new IAPDebug(activity);
        awaitNative(RESULT + "5 init success");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // A null active network stands for no connection, and the pay call is expected to stop at
        // once with code 3.
        shadowOf(cm).setActiveNetworkInfo(null);
        plugin.payForProduct(goods("g3", "Bow", "3"));
        awaitNative(RESULT + "3 Network error!");
        // A connected Wi-Fi network is restored so that the remaining calls get past the network
        // check.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Null goods report code 1 before any login dialog appears.
        plugin.payForProduct(null);
        awaitNative(RESULT + "1 info is null");
        plugin.payForProduct(goods("g3", "Bow", "3"));
        AlertDialog login = awaitDialogAfter(null);
        // Cancelling the login reports code 2, whatever the message.
        login.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitNative(RESULT + "2 ");
        plugin.payForProduct(goods("g3", "Bow", "3"));
        awaitDialogAfter(login);
        // An empty user name is rejected with code 1 and a message of its own.
        fillAndPress("", "pw", AlertDialog.BUTTON_POSITIVE);
        awaitNative(RESULT + "1 username or password is empty");
    }

    @Test
    public void showDialogShowsTheNamedStrings() {
        // showDialog takes string resource names, not text, and the test expects the strings they
        // name.
        new IAPDebug(activity).showDialog("plugin_pay_title", "plugin_login_title");
        ShadowAlertDialog dialog = shadowOf(latestDialog());
        assertEquals("Pay", dialog.getTitle().toString());
        assertEquals("Login", dialog.getMessage().toString());
    }

    @Test
    public void cocosPlayBridgeTakesResultsInstead() throws Exception {
        // With any non-null bridge object, reports are expected under the bridge's log tag
        // instead, each led by a per-type letter, and nothing at NativeInvoker or the Statistics
        // tag. stopServer sets the bridge back to null after the test.
        PluginWrapper.sCocosPlayBridge = new Object();
        new IAPDebug(activity);
        new UserDebug(activity);
        awaitLog(com.cocos.play.a.TAG, "a com/elravik/framework/IAPDebug8 5 init success");
        awaitLog(com.cocos.play.a.TAG, "e com/elravik/framework/UserDebug32 0 init success");
        settle();
        assertEquals(List.of(), ShadowLog.getLogsForTag(NativeInvoker.TAG));
        assertEquals(List.of(), ShadowLog.getLogsForTag("Statistics"));
    }
}
