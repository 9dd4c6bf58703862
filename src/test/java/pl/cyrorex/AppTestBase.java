package pl.cyrorex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as MainActivity under Robolectric against the server stand-in, started once per JVM
 * as its own process with three accounts, one of them with Polish letters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextureCanvas.class)
public abstract class AppTestBase
{
    static final String PASSWORD = "haslo1234";

    MainActivity activity;

    @Before
    public void startApp() throws Exception
    {
        address();
        // Frames come with the clock that waitFor advances, as on a phone, so endless animations end idling
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopApp()
    {
        if (activity.muoViewGroup != null)
            activity.muoViewGroup.release();
        activity.muoNetworkMonitor.cancel(true);
    }

    /** The stand-in's address as the user types it: a name that stubs/hosts points at this machine. */
    static String address() throws Exception
    {
        String port = System.getProperty("standin.port");
        if (port == null)
        {
            port = String.valueOf(freePort());
            ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    new File(System.getProperty("stubs.dir"), "PanelServer.java").getPath(), port,
                    "admin:" + PASSWORD, "zmiana:" + PASSWORD, "zośka:Hasło-żółw1").inheritIO();
            builder.environment().put("LC_ALL", "C.UTF-8"); // the stand-in reads its accounts' letters as UTF-8
            final Process server = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            long end = System.currentTimeMillis() + 60000;
            while (true)
            {
                try (Socket probe = new Socket("127.0.0.1", Integer.parseInt(port)))
                {
                    break;
                }
                catch (IOException notYet)
                {
                    if (System.currentTimeMillis() > end)
                        throw notYet;
                    Thread.sleep(200);
                }
            }
            System.setProperty("standin.port", port);
        }
        return "panel.vendor.example:" + port;
    }

    /** A port where nothing listens. */
    static int freePort() throws IOException
    {
        try (ServerSocket free = new ServerSocket(0))
        {
            return free.getLocalPort();
        }
    }

    /** A request to the stand-in made beside the app, as another client would. */
    static String server(String sPathAndQuery) throws Exception
    {
        try (InputStream in = new URL("https://" + address() + "/" + sPathAndQuery).openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper, with the app's threads, until the condition holds. */
    static void waitFor(String sWhat, BooleanSupplier oCondition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 20000;
        while (!oCondition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + sWhat);
            step();
        }
    }

    /** 20 ms of the main looper's clock, and of the app's own threads. */
    static void step() throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    static void idle(long lMillis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + lMillis;
        while (System.currentTimeMillis() < end)
        {
            step();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends ADNLayout> T screen(Class<T> oType) throws InterruptedException
    {
        waitFor(oType.getSimpleName(), () -> oType.isInstance(activity.muoViewGroup) && activity.muoViewGroup.getWidth() > 0);
        return (T)activity.muoViewGroup;
    }

    ADNLayoutLogin loginScreen() throws InterruptedException
    {
        ADNLayoutLogin login = screen(ADNLayoutLogin.class);
        waitFor("login form", () -> login.muoButtonLogin != null);
        return login;
    }

    void fillLogin(String sAppID, String sUser, String sPassword, boolean bRemember) throws InterruptedException
    {
        ADNLayoutLogin login = loginScreen();
        login.muoCyrorexIDInput.setText(sAppID);
        login.muoLoginInput.setText(sUser);
        login.muoPasswordInput.setText(sPassword);
        login.muoRemember.setChecked(bRemember);
    }

    /** Logs in as admin through the login form and returns the main panel. */
    ADNLayoutButtons logIn() throws Exception
    {
        fillLogin(address(), "admin", PASSWORD, false);
        loginScreen().muoButtonLogin.performClick();
        return panel("main");
    }

    ADNLayoutButtons panel(String sScreen) throws InterruptedException
    {
        waitFor("panel " + sScreen, () -> activity.muoViewGroup instanceof ADNLayoutButtons
                && activity.muoViewGroup.msScreenID.equals(sScreen) && activity.muoViewGroup.getChildCount() > 0);
        return (ADNLayoutButtons)activity.muoViewGroup;
    }

    /** The panel's block whose line1 is the given text. */
    static ADNView block(ADNLayoutButtons oPanel, String sLine1)
    {
        for (int i = 0; i < oPanel.getChildCount(); i++)
            if (oPanel.getChildAt(i) instanceof ADNView
                    && ((ADNView)oPanel.getChildAt(i)).muoElement.getAttribute("line1").equals(sLine1))
                return (ADNView)oPanel.getChildAt(i);
        throw new AssertionError("no block " + sLine1);
    }

    /** The text of the alert the app shows, which is then closed. */
    static String alert() throws InterruptedException
    {
        waitFor("an alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return text;
    }

    static void touch(View oView, int iAction, float fX, float fY)
    {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, iAction, fX, fY, 0);
        oView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A press and release at one point of the view. */
    static void tap(View oView, float fX, float fY)
    {
        touch(oView, MotionEvent.ACTION_DOWN, fX, fY);
        touch(oView, MotionEvent.ACTION_UP, fX, fY);
    }

    /** Taps a panel block through the panel's own touch handling. */
    static void tap(ADNLayoutButtons oPanel, ADNView oBlock)
    {
        tap(oPanel, oBlock.muoPositionScreen.centerX(), oBlock.muoPositionScreen.centerY());
    }
}
