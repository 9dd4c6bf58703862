/*
 * Tests of the panel after logging in as admin. Changes made on the server through admin reach the
 * open panel, and touches sent with AppTestBase.touch and tap drive scrolling, button presses,
 * sliders, navigation and the camera wall. admin calls getPanel.php beside the app with admin's
 * credentials, both to switch channels and to read the server's view of a screen. For the camera
 * tests, ShadowFileMediaExtractor and a decoder registered with ShadowMediaCodec show which bytes
 * reach video decoding.
 */
package pl.cyrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.TimeAnimator;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

public class PanelTest extends AppTestBase
{
    /** The device's media for the camera wall: a saved file's bytes are one video track's samples. */
    @Implements(MediaExtractor.class)
    public static class ShadowFileMediaExtractor extends ShadowMediaExtractor
    {
        /**
         * The file's bytes are registered as the sample data of one video/avc track, with a 16 by
         * 9 format, for this path's data source. This happens before the base shadow's
         * setDataSource runs, so the app's extractor finds a video track.
         */
        @Implementation
        protected void setDataSource(String sPath)
        {
            try
            {
                addTrack(DataSource.toDataSource(sPath), MediaFormat.createVideoFormat("video/avc", 16, 9), Files.readAllBytes(Paths.get(sPath)));
            }
            catch (IOException ex)
            {
                // The exception is rethrown unchecked because this shadow method declares no
                // checked exception. A file that cannot be read fails the test.
                throw new IllegalStateException(ex);
            }
            super.setDataSource(sPath);
        }
    }

    /**
     * Returns the reply body as UTF-8 text. The query must not be empty, since the credentials
     * follow it after an ampersand.
     */
    static String admin(String sQuery) throws Exception
    {
        return server("app/getPanel.php?" + sQuery + "&user=admin&password=" + PASSWORD);
    }

    @Test
    public void panelFollowsTheServerAndCachesIcons() throws Exception
    {
        ADNLayoutButtons panel = logIn();
        ADNView gate = block(panel, "Brama");
        String before = gate.muoElement.getAttribute("class");
        // channel=2 switches a channel on the server. The panel must pick up the change by itself,
        // so each check looks the Brama block up again and compares its class with the one read
        // before.
        admin("screen=main&channel=2");
        waitFor("the switched gate", () -> !block(panel, "Brama").muoElement.getAttribute("class").equals(before));

        ADNViewButtonIcon icon = ((ADNViewButton)block(panel, "Światło salon")).muoIcon;
        // The icon downloads and is saved as icon.1.1 in the app's files directory.
        waitFor("the icon", () -> icon.mbIconReady);
        assertTrue(new File(activity.getFilesDir(), "icon.1.1").exists());

        // Going to the log screen and back builds main again. Its icon is ready at once and muoXHR
        // is null, so it came from the saved file without a download.
        tap(panel, block(panel, "Dziennik"));
        screen(ADNLayoutLog.class);
        activity.onBackPressed();
        ADNLayoutButtons again = panel("main");
        ADNViewButtonIcon cached = ((ADNViewButton)block(again, "Światło salon")).muoIcon;
        assertTrue(cached.mbIconReady);
        assertNull(cached.muoXHR);
    }

    @Test
    public void swipeScrollsThePanelWithoutPressingAButton() throws Exception
    {
        ADNLayoutButtons panel = logIn();
        ADNView light = block(panel, "Światło salon");
        float top = light.muoPositionScreen.top;
        float x = light.muoPositionScreen.centerX();
        // Down at y 300 and a move to y 250 is a 50 px upward drag. The offset becomes 50, the
        // light block's top moves up by the same 50, and muoPB stays null, so no button press
        // started.
        touch(panel, MotionEvent.ACTION_DOWN, x, 300);
        touch(panel, MotionEvent.ACTION_MOVE, x, 250);
        touch(panel, MotionEvent.ACTION_UP, x, 250);
        assertEquals(50f, panel.mfOffset, 0f);
        assertEquals(top - 50, light.muoPositionScreen.top, 0f);
        assertNull(light.muoPB);
    }

    @Test
    public void buttonTapSwitchesItsChannel() throws Exception
    {
        ADNLayoutButtons panel = logIn();
        ADNView light = block(panel, "Światło salon");
        String before = light.muoElement.getAttribute("class");
        tap(panel, light);
        // muoPB is set as soon as the tap lands. It goes back to null once the reply has come and
        // the block's class has changed.
        assertNotNull(light.muoPB);
        waitFor("the reply", () -> !block(panel, "Światło salon").muoElement.getAttribute("class").equals(before) && light.muoPB == null);
        String now = light.muoElement.getAttribute("class");
        // The server's main screen now holds the new class for this block, and the server's log
        // gains a line whose wording depends on the class before the tap.
        assertTrue(admin("screen=main").contains("class=\"" + now + "\" line1=\"Światło salon\""));
        assertTrue(admin("screen=log").contains("Światło salon " + (before.equals("on") ? "wyłączone" : "włączone")));
    }

    @Test
    public void buttonTapOpensAScreenOrTheBrowser() throws Exception
    {
        ADNLayoutButtons panel = logIn();
        tap(panel, block(panel, "Pomoc"));
        // Robolectric records the started intent instead of opening a browser.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/help", browser.getDataString());

        tap(panel, block(panel, "Statystyki"));
        assertEquals("stats", screen(ADNLayoutStatList.class).muoElement.getAttribute("screen"));
    }

    @Test
    public void sliderDragSetsTheChannelsValue() throws Exception
    {
        ADNLayoutButtons panel = logIn();
        ADNViewButton dimmer = (ADNViewButton)block(panel, "Ściemniacz");
        // The target is whichever of 25 and 75 differs from the current value, so the drag always
        // changes something.
        float target = dimmer.muoSlider.mfCurrent == 25f ? 75f : 25f;
        // The bar starts at the block's left plus rescale(2) plus 20 and ends 20 px before the
        // block's right. x lies (target + 0.25) percent along it; RulesTest shows values snap down
        // to a half, so 25.25 becomes 25.
        float barLeft = dimmer.muoPositionScreen.left + (float)panel.rescale(2) + 20;
        float x = barLeft + (dimmer.muoPositionScreen.right - 20 - barLeft) * (target + 0.25f) / 100f;
        float y = dimmer.muoPositionScreen.centerY();
        // Down just inside the bar, a move halfway, then up at x. The value is target right after
        // the release, before any reply from the server.
        touch(panel, MotionEvent.ACTION_DOWN, barLeft + 1, y);
        touch(panel, MotionEvent.ACTION_MOVE, (barLeft + x) / 2, y);
        touch(panel, MotionEvent.ACTION_UP, x, y);
        assertEquals(target, dimmer.muoSlider.mfCurrent, 0f);
        // The lambda wraps the checked exceptions of admin because BooleanSupplier cannot throw
        // them. target joins the string as a Java float, for example "#slider 25.0 0 100 3".
        waitFor("the stand-in's slider", () -> {
            try
            {
                return admin("screen=main").contains("#slider " + target + " 0 100 3");
            }
            catch (Exception ex)
            {
                throw new AssertionError(ex);
            }
        });
    }

    @Test
    public void backGoesToThePreviousScreen() throws Exception
    {
        ADNLayoutButtons panel = logIn();
        tap(panel, block(panel, "Dziennik"));
        screen(ADNLayoutLog.class);
        activity.onBackPressed();
        panel("main");
        // main, then the log, then back gives a history of exactly 2 entries.
        assertEquals(2, activity.mauoHistory.size());
    }

    @Test
    @Config(shadows = ShadowFileMediaExtractor.class)
    public void cameraWallDecodesEachCamerasLiveStream() throws Exception
    {
        final StringBuilder decoded = new StringBuilder();
        // The decoder copies each input buffer into decoded under the same lock that the waitFor
        // check below uses to read it.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] sample = new byte[in.remaining()];
            in.get(sample);
            synchronized (decoded)
            {
                decoded.append(new String(sample, java.nio.charset.StandardCharsets.UTF_8));
            }
        }));
        ADNLayoutButtons panel = logIn();
        tap(panel, block(panel, "Kamery"));
        ADNLayoutButtons wall = panel("cams");
        ADNViewVideo camera = (ADNViewVideo)wall.getChildAt(0);
        assertEquals("1", camera.muoElement.getAttribute("camera_id"));
        // The test hands the tile a new SurfaceTexture itself; this is what starts the tile's
        // playback here.
        camera.onSurfaceTextureAvailable(new SurfaceTexture(false), camera.getWidth(), camera.getHeight());
        waitFor("camera 1's samples in the decoder", () -> {
            synchronized (decoded)
            {
                // Only bytes of camera 1's live stream, passed through the shadowed extractor, can
                // make the decoded text start this way.
                return decoded.toString().startsWith("camera 1 live chunk ");
            }
        });
        assertNotNull(camera.muoMediaCodec);

        // Back from the background the surface comes again, and only one animation runs
        TimeAnimator first = camera.muoTimeAnimator;
        camera.onSurfaceTextureDestroyed(camera.muoSurfaceTexture);
        camera.onSurfaceTextureAvailable(new SurfaceTexture(false), camera.getWidth(), camera.getHeight());
        // The animator from the first surface has to be stopped rather than left running beside
        // the one started for the new surface.
        assertFalse(first.isStarted());
    }

    @Test
    public void cameraTileWithChannelSetSwitchesItsChannel() throws Exception
    {
        ADNLayoutButtons panel = logIn();
        tap(panel, block(panel, "Kamery"));
        ADNLayoutButtons wall = panel("cams");
        ADNViewVideo tile = (ADNViewVideo)wall.getChildAt(1);
        // The second tile of the cams screen is bound to channel 4.
        assertEquals("4", tile.muoElement.getAttribute("channel_set"));
        String log = admin("screen=log");
        tap(wall, tile);
        assertNotNull(tile.muoPB);
        waitFor("the reply", () -> tile.muoPB == null);
        // Splitting on the light's name counts its entries in the server's log, and the count
        // changes once the server has logged the switch.
        assertNotEquals(log.split("Oświetlenie podjazdu").length, admin("screen=log").split("Oświetlenie podjazdu").length);
    }
}
