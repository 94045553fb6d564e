package com.beldenia.admsipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.beldenia.admsipphone.db.HistoryRecord;
import com.beldenia.admsipphone.db.SipPhoneDBHelper;
import com.beldenia.jobs.AppJobs;
import com.beldenia.start.AppTestRunner;
import com.beldenia.stubs.StandIns;
import com.beldenia.stubs.Store;
import com.beldenia.voiptunnel.ClientTunnel;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The shared jobs in admsipphone, and its login, which Vokome does its own way. */
@RunWith(AppTestRunner.class)
public class AppJobsTest extends AppJobs {
    public AppJobsTest() {
        super("com.beldenia.admsipphone", "ExampleTel", null, "4444555566", "alice", "alice123", "bobby", "bobby123");
    }

    @Override
    protected void called(String number) {
        new SipPhoneDBHelper(app).insertHistoryRecord(HistoryRecord.createRecord(HistoryRecord.CallDirection.OUTGOING_TYPE, number));
    }

    /** An empty field is flagged; the credentials are saved; REGISTER with digest straight to the server opens the main screen. */
    @Test
    public void loginRegistersStraightAndSavesCredentials() {
        logIn("", "", false);
        assertNotNull(((EditText) v(R.id.loginEdit)).getError());
        Store.Binding before = StandIns.store().binding("alice$ExampleTel");
        logIn(user, pass, false);
        await("main screen", () -> on("MainActivity"));
        assertEquals(user, prefs().getString("username", ""));
        assertEquals(pass, prefs().getString("password", ""));
        Store.Binding b = StandIns.store().binding("alice$ExampleTel");
        assertNotSame(before, b);
        assertTrue("from the phone's contact address", straight(b));
    }

    /** With the tunnel checkbox the REGISTER goes through the tunnel. */
    @Test
    public void loginThroughTheTunnel() {
        Store.Binding before = StandIns.store().binding("bobby$ExampleTel");
        logIn(user2, pass2, true);
        await("main screen", () -> on("MainActivity"));
        assertTrue(prefs().getBoolean("tunnel", false));
        assertEquals(ClientTunnel.Status.Started, ClientTunnel.getInstance().getStatus());
        Store.Binding b = StandIns.store().binding("bobby$ExampleTel");
        assertNotSame(before, b);
        assertFalse("from the tunnel server, not the phone's contact", straight(b));
    }

    /** A wrong password ends in "login failed" on the login screen. */
    @Test
    public void wrongPasswordEndsInLoginFailed() {
        logIn(user, "wrong-password", false);
        await("login failed", () -> on("LoginActivity") && text(R.id.errorMessage).equals(app.getString(R.string.login_failed)));
    }

    /** Whether the REGISTER came from the address in its Contact (the phone's own socket). */
    private static boolean straight(Store.Binding b) {
        return b.contact.endsWith(":" + b.source.getPort());
    }

    private void logIn(String login, String password, boolean tunnel) {
        if (d.current() == null) {
            d.launch(null);
            click(R.id.startUpLoginBtn);
        }
        type(R.id.loginEdit, login);
        type(R.id.passwordEdit, password);
        ((CheckBox) v(R.id.loginTunnelCheckBox)).setChecked(tunnel);
        click(R.id.loginButton);
    }
}
