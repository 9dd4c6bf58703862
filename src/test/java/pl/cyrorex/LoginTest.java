/*
 * Tests of the login flow against the server process that AppTestBase starts. Each test begins on
 * the login screen built in startApp, fills the form with fillLogin, presses a button with
 * performClick, and then runs the main looper through waitFor, panel or alert until the expected
 * screen or alert text appears. The tests cover the first screen, the form's alerts, a remembered
 * login kept in login_data, the password change form, and how the network monitor chooses between
 * address prefixes. The server is started once per JVM and shared by every test, so changePassword
 * leaves the account zmiana with its new password.
 */
package pl.cyrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase
{
    @Test
    public void startOpensTheLoginScreen() throws Exception
    {
        ADNLayoutLogin login = loginScreen();
        // The login layout must be the content view's first child, meaning the activity set it
        // directly as its content.
        assertSame(login, ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(login.indexOfChild(login.muoCyrorexIDInput) >= 0);
    }

    @Test
    public void loginOpensTheServersFirstScreen() throws Exception
    {
        ADNLayoutButtons panel = logIn();
        // block throws AssertionError when no block has this line1, so this also checks that the
        // server's main screen was drawn.
        assertEquals("1", block(panel, "Światło salon").muoElement.getAttribute("channel_set"));
        // After a login the monitor holds a session id, and later URLs carry it instead of user
        // and password (see RulesTest.urlsCarryTheAccountUntilThereIsASession).
        assertFalse(activity.muoNetworkMonitor.msSid.isEmpty());
    }

    @Test
    public void loginAlerts() throws Exception
    {
        // Every case refills all four fields. alert dismisses the dialog it read, so the next
        // alert call waits for a new dialog to show.
        fillLogin("", "admin", PASSWORD, false);
        loginScreen().muoButtonLogin.performClick();
        assertEquals("identyfikator aplikacji nie może być pusty", alert());

        fillLogin(address(), "", PASSWORD, false);
        loginScreen().muoButtonLogin.performClick();
        assertEquals("nazwa użytkownika nie może być pusta", alert());

        fillLogin(address(), "admin", "zle-haslo", false);
        loginScreen().muoButtonLogin.performClick();
        assertEquals("błędna nazwa użytkownika lub hasło", alert());

        // freePort gives a port that nobody listens on when it is checked, so the connection
        // fails, the app shows its connection alert, and it stays on the login screen.
        fillLogin("panel.vendor.example:" + freePort(), "admin", PASSWORD, false);
        loginScreen().muoButtonLogin.performClick();
        assertEquals("problem z połączeniem", alert());
        assertTrue(activity.muoViewGroup instanceof ADNLayoutLogin);
    }

    @Test
    public void rememberedLoginFillsTheFormAndLogsInByItself() throws Exception
    {
        // With remember checked, the login reply is written to login_data. The Polish letters in
        // zośka's name show that the saved file and its reading keep UTF-8.
        fillLogin(address(), "zośka", "Hasło-żółw1", true);
        loginScreen().muoButtonLogin.performClick();
        panel("main");
        File saved = new File(activity.getFilesDir(), "login_data");
        String reply = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        assertTrue(reply, reply.startsWith("<login status=\"ok\"") && reply.contains("user=\"zośka\""));

        // stopApp must run before a second activity is built in the same test. That activity then
        // opens main by itself, from the saved file, without the form being touched.
        stopApp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        panel("main");

        // Back from main leads to the login form, with its fields filled from the saved reply.
        activity.onBackPressed();
        ADNLayoutLogin login = loginScreen();
        assertEquals(address(), login.muoCyrorexIDInput.getText().toString());
        assertEquals("zośka", login.muoLoginInput.getText().toString());
        assertEquals("Hasło-żółw1", login.muoPasswordInput.getText().toString());
        assertTrue(login.muoRemember.isChecked());
        // A login with remember unchecked removes login_data.
        login.muoRemember.setChecked(false);
        login.muoButtonLogin.performClick();
        panel("main");
        assertFalse(saved.exists());
    }

    @Test
    public void changePassword() throws Exception
    {
        fillLogin(address(), "zmiana", PASSWORD, false);
        loginScreen().muoButtonChangePassword.performClick();
        ADNLayoutChangePassword form = screen(ADNLayoutChangePassword.class);
        waitFor("password form", () -> form.muoButtonChangePassword != null);

        // "krotkie" has 7 letters, one short of the minimum named in the expected alert.
        form.muoPasswordInput1.setText("krotkie");
        form.muoPasswordInput2.setText("krotkie");
        form.muoButtonChangePassword.performClick();
        assertEquals("hasło musi mieć conajmniej 8 znaków", alert());

        form.muoPasswordInput1.setText("nowehaslo1");
        form.muoPasswordInput2.setText("nowehaslo2");
        form.muoButtonChangePassword.performClick();
        assertEquals("hasło i potwierdzenie hasła się nie zgadzają", alert());

        // With a wrong session id the server refuses the change. The real id is kept and put back,
        // so the last attempt succeeds with both fields set to nowehaslo1.
        String sid = activity.muoNetworkMonitor.msSid;
        activity.muoNetworkMonitor.msSid = "wygasla";
        form.muoPasswordInput2.setText("nowehaslo1");
        form.muoButtonChangePassword.performClick();
        assertEquals("wystąpił problem ze zmianą hasła", alert());

        activity.muoNetworkMonitor.msSid = sid;
        form.muoButtonChangePassword.performClick();
        // The new password works for a fresh login, which proves the change reached the server.
        fillLogin(address(), "zmiana", "nowehaslo1", false);
        loginScreen().muoButtonLogin.performClick();
        panel("main");
    }

    @Test
    public void requestsWaitForAnAddressThatAnswersAndUseIt() throws Exception
    {
        ADNNetworkMonitor monitor = activity.muoNetworkMonitor;
        // Two prefixes are added: one with nothing listening, then the server's. The request must
        // wait until mbReadyToPing is set, so after 500 ms neither onXHRClose nor onXHRError has
        // fired.
        monitor.addPrefix("panel.vendor.example:" + freePort());
        monitor.addPrefix(address());
        monitor.setUser("admin");
        monitor.setPassword(PASSWORD);
        final StringBuilder reply = new StringBuilder();
        ADNXhr xhr = new ADNXhr();
        xhr.download(monitor, "app/getPanel.php?screen=main", new ADNXhrCallback()
        {
            public void onXHRClose(byte[] abData, int iLen) { reply.append(new String(abData, 0, iLen)); }
            public void onXHRData(byte[] abData, int iOffset, int iLen) { }
            public void onXHRError() { reply.append("error"); }
        });
        idle(500);
        assertEquals("", reply.toString());

        // Once pinging is allowed, the monitor picks the prefix that answers. The final URL has
        // user=admin appended because this monitor has no session yet.
        monitor.mbReadyToPing = true;
        waitFor("the reply", () -> reply.length() > 0);
        assertTrue(reply.toString(), reply.toString().startsWith("<root screen=\"main\">"));
        assertEquals("https://" + address() + "/", monitor.getPrefix());
        assertTrue(xhr.msFinalUrl.startsWith("https://" + address() + "/app/getPanel.php?screen=main&user=admin"));
    }
}
