package com.beldenia.Vokome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.beldenia.start.Device;
import com.beldenia.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldenia.start.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The Vokome app's start, its operator code login and the operator logo. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VokomeLoginTest {
    private Device d;

    @Before
    public void setUp() {
        // the screens' static handlers outlive an earlier test's screens in this sandbox
        LoginActivity.handler = null;
        MainActivity.handler = null;
        d = new Device();
    }

    @After
    public void tearDown() {
        SipService s = d == null ? null : d.service(SipService.class);
        if (s != null)
            s.shutdown(true);
    }

    /** A new user starts on the login screen and logs in with an operator code. */
    @Test
    public void operatorCodeLoginFetchesSettingsAndLogoThenRegisters() {
        d.launch(null);
        LoginActivity login = (LoginActivity) d.current();
        assertEquals(View.VISIBLE, login.operatorCodeEdit.getVisibility());
        type(login, "carol", "carol123", "4242");
        assertTrue(d.screen(), d.until(() -> d.current() instanceof MainActivity, 30000));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(login);
        assertEquals("4242", sp.getString(MyApp.OPERATOR_CODE, ""));
        assertEquals("sip.operatortel.example", sp.getString(OperatorSettings.SERVER_SIP_HOST, ""));
        assertEquals("sip.operatortel.example", MyApp.SERVER_SIP_HOST);
        assertEquals("OperatorTel", MyApp.COMPANY);
        assertNotNull(StandIns.store().binding("carol$OperatorTel"));

        // the logo is stored under the operator's image name and is the main screen's icon
        assertTrue(login.getFileStreamPath("operatortel.png").isFile());
        Drawable icon = ((ImageView) d.current().getWindow().getDecorView().findViewById(android.R.id.home)).getDrawable();
        // the stand-in's logo is one disc of a colour taken from the image name
        int disc = 0xFF000000 | ("operatortel.png".hashCode() & 0xFFFFFF);
        assertEquals(disc, ((BitmapDrawable) icon).getBitmap().getPixel(24, 24));
    }

    /** Stored credentials log in by themselves, through the operator settings, and a tel: number reaches the dial field. */
    @Test
    public void storedCredentialsLogInByThemselves() {
        d.account("dave", "dave1234", "4242").launch("5550123");
        assertTrue(d.screen(), d.until(() -> d.current() instanceof MainActivity, 30000));
        assertEquals("5550123", ((MainActivity) d.current()).phoneText.getText().toString());
        assertNotNull(StandIns.store().binding("dave$OperatorTel"));
    }

    /** An unknown operator code is refused by the login and by the sign-up link (which flags an empty one): nothing is saved and nobody registers. */
    @Test
    public void unknownOperatorCodeIsRefused() {
        LoginActivity login = (LoginActivity) d.launch(null);
        type(login, "alice", "alice123", "0000");
        String refused = login.getString(R.string.operator_code_error);
        assertTrue(d.screen(), d.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 15000));
        ShadowToast.reset();
        login.operatorCodeEdit.setText("");
        login.newUser.performClick();
        assertNotNull(login.operatorCodeEdit.getError());
        login.operatorCodeEdit.setText("0000");
        login.newUser.performClick();
        assertTrue(d.screen(), d.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 15000));
        d.until(() -> false, 1000);
        assertTrue(d.screen(), d.current() == login);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains(OperatorSettings.SERVER_SIP_HOST));
        assertEquals("", MyApp.SERVER_SIP_HOST);
        assertNull(StandIns.store().binding("alice"));
    }

    private void type(LoginActivity a, String login, String password, String code) {
        a.loginEdit.setText(login);
        a.passwordEdit.setText(password);
        a.operatorCodeEdit.setText(code);
        a.loginButton.performClick();
    }
}
