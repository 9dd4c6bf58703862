/*
 * Tests of the screens reached from the main panel: the log, statistics with its chart, playback
 * of a recording, and a screen left while it loads. open logs in as admin, taps a panel block by
 * its line1, and waits for the given screen class. drawnTexts reads the texts that
 * ShadowTextureCanvas recorded for a view, and the log test also reads its colors, which is how
 * the tests check what was painted. Requests sent with server beside the app, such as failed
 * logins, add log lines that the open screens pick up.
 */
package pl.cyrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.TimeAnimator;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScreensTest extends AppTestBase
{
    static List<String> drawnTexts(View oView)
    {
        return ((ShadowTextureCanvas)Shadow.extract(oView)).masTexts;
    }

    <T extends ADNLayout> T open(String sButton, Class<T> oType) throws Exception
    {
        ADNLayoutButtons panel = logIn();
        tap(panel, block(panel, sButton));
        return screen(oType);
    }

    static void press(View oView)
    {
        // A single ACTION_DOWN at (1, 1) is all these screen buttons get; no ACTION_UP follows.
        touch(oView, MotionEvent.ACTION_DOWN, 1, 1);
    }

    @Test
    public void logShowsNewLinesWarningsInRedAndFollowsItsToggles() throws Exception
    {
        ADNLayoutLog log = open("Dziennik", ADNLayoutLog.class);
        // A unique user name makes this failed-login line recognizable. The newest line is drawn
        // first.
        String intruder = "intruz" + System.nanoTime();
        server("app/login.php?user=" + intruder + "&password=x");
        waitFor("the new line drawn", () -> drawnTexts(log.muoViewList).get(0).endsWith("nieudane logowanie: " + intruder));
        Element line = (Element)log.muoViewList.muoElement.getElementsByTagName("line").item(0);
        assertEquals("warn", line.getAttribute("type"));
        ShadowTextureCanvas list = Shadow.extract(log.muoViewList);
        assertEquals(Color.RED, (int)list.maiColors.get(0));
        // The loop scans for admin's login line, two leading tokens followed by that text. It
        // would run past the list if no such line were drawn.
        int login = 0;
        while (!list.masTexts.get(login).matches("\\S+ \\S+ logowanie: admin"))
            login++;
        assertEquals(Color.WHITE, (int)list.maiColors.get(login));

        // With the warn toggle on, only warnings are drawn, so every color is red.
        press(log.muoViewButtonWarn);
        assertTrue(list.masTexts.size() > 0);
        for (int color : list.maiColors)
            assertEquals(Color.RED, color);

        // More warnings than fit, between other lines; scrolled by three lines the list starts at the fourth warning
        int font = (int)log.rescale(0.7) / 3;
        int many = log.muoViewList.getHeight() / font + 5;
        for (int i = 0; i < many; i++)
        {
            server("app/login.php?user=" + intruder + "_" + i + "&password=x");
            server("app/login.php?user=admin&password=" + PASSWORD);
        }
        waitFor("the lines drawn", () -> list.masTexts.get(0).endsWith(intruder + "_" + (many - 1)));
        touch(log.muoViewList, MotionEvent.ACTION_DOWN, 10, 300);
        touch(log.muoViewList, MotionEvent.ACTION_MOVE, 10, 300 - font * 3.5f);
        assertEquals("nieudane logowanie: " + intruder + "_" + (many - 4), list.masTexts.get(0).substring(20));

        // Pressing refresh turns automatic refresh off, so a failed login made after 1.5 s does
        // not show within 3 s.
        press(log.muoViewButtonRefresh);
        idle(1500);
        String quiet = "cisza" + System.nanoTime();
        server("app/login.php?user=" + quiet + "&password=x");
        idle(3000);
        assertFalse(log.muoViewList.muoElement.getTextContent().contains(quiet));
        // An error page is fed to onXHRClose while a refresh counts as pending. The next press
        // must still turn refresh on, and the missed line then appears.
        log.mbRefreshing = true; // a refresh answered with an error page
        byte[] page = "Internal Server Error".getBytes();
        log.onXHRClose(page, page.length);
        press(log.muoViewButtonRefresh);
        waitFor("refresh on again", () -> log.muoViewList.muoElement.getTextContent().contains(quiet));
    }

    @Test
    public void statisticsRunChartsOfTheChosenSeriesAndPeriod() throws Exception
    {
        ADNLayoutStatList stats = open("Statystyki", ADNLayoutStatList.class);
        ADNViewStatListList list = stats.muoViewList;
        // The list gets its surface from the test, as in the camera wall test.
        list.onSurfaceTextureAvailable(new SurfaceTexture(false), list.getWidth(), list.getHeight());
        assertEquals("Moc", list.mauoItems.get(1).msDescr);
        float row = list.miItemSize;
        // Taps at half a row and at one and a half rows hit items 0 and 1. The third tap clears
        // item 0, so only Moc is chosen.
        tap(list, 10, row * 0.5f);
        tap(list, 10, row * 1.5f);
        tap(list, 10, row * 0.5f);
        // The 12 and H buttons give 12 points one hour apart, 3600000 ms.
        press(stats.muoViewButton12);
        press(stats.muoViewButtonH);
        press(stats.muoViewButtonExec);

        ADNLayoutStatCharts charts = screen(ADNLayoutStatCharts.class);
        NodeList series = charts.muoElement.getElementsByTagName("chart");
        assertEquals(1, series.getLength());
        assertEquals("Moc", ((Element)series.item(0)).getAttribute("descr"));
        NodeList points = ((Element)series.item(0)).getElementsByTagName("data");
        assertEquals(12, points.getLength());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        long before = format.parse(((Element)points.item(10)).getAttribute("date")).getTime();
        long last = format.parse(((Element)points.item(11)).getAttribute("date")).getTime();
        assertEquals(3600000, last - before);
        // Leaving the list's screen must stop the list's animator.
        waitFor("the list's animation stopped with its screen", () -> !list.muoTimeAnimator.isRunning());
    }

    @Test
    public void chartCursorFollowsTouchAndTheLegendShowsItsValues() throws Exception
    {
        ADNLayoutStatList stats = open("Statystyki", ADNLayoutStatList.class);
        tap(stats.muoViewList, 10, stats.muoViewList.miItemSize * 0.5f);
        tap(stats.muoViewList, 10, stats.muoViewList.miItemSize * 1.5f);
        press(stats.muoViewButton24);
        press(stats.muoViewButtonExec);
        ADNViewStatCharts chart = screen(ADNLayoutStatCharts.class).muoViewChart;

        // Touch at x 0 puts the cursor on the first point. Its date appears as yyyy-MM-dd HH:mm,
        // then each series as descr:float.
        touch(chart, MotionEvent.ACTION_DOWN, 0, 10);
        Element temperature = (Element)chart.muoElement.getElementsByTagName("chart").item(0);
        Element power = (Element)chart.muoElement.getElementsByTagName("chart").item(1);
        Element at = (Element)temperature.getElementsByTagName("data").item(0);
        String date = at.getAttribute("date");
        List<String> legend = drawnTexts(chart);
        assertEquals(date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8) + " "
                + date.substring(8, 10) + ":" + date.substring(10, 12), legend.get(0));
        assertEquals("Temperatura:" + Float.valueOf(at.getAttribute("value")), legend.get(1));
        assertEquals("Moc:" + Float.valueOf(((Element)power.getElementsByTagName("data").item(0)).getAttribute("value")), legend.get(2));

        // The last pixel reaches point 23, the 24th. x -20 falls back to the first point, so the
        // whole legend matches the first touch.
        touch(chart, MotionEvent.ACTION_MOVE, chart.getWidth() - 1, 10);
        Element lastAt = (Element)temperature.getElementsByTagName("data").item(23);
        assertEquals("Temperatura:" + Float.valueOf(lastAt.getAttribute("value")), drawnTexts(chart).get(1));
        touch(chart, MotionEvent.ACTION_MOVE, -20, 10);
        assertEquals(legend, drawnTexts(chart));
    }

    @Test
    public void recordingOpensAndPlays() throws Exception
    {
        ADNLayoutRecordBrowse browse = open("Nagrania", ADNLayoutRecordBrowse.class);
        String name = browse.muoViewList.mauoItems.get(0).msDescr;
        tap(browse.muoViewList, 10, browse.muoViewList.miItemSize * 0.5f);
        ADNLayoutRecordWatch watch = screen(ADNLayoutRecordWatch.class);
        VideoView video = (VideoView)watch.getChildAt(0);
        ShadowVideoView player = shadowOf(video);
        // The video's URI carries the encoded recording name and the session id, not the user and
        // password.
        assertEquals("https://" + address() + "/app/getVideo.php?camera=1&video=" + URLEncoder.encode(name, "UTF-8")
                + "&sid=" + activity.muoNetworkMonitor.msSid, player.getVideoURIString());
        assertTrue(video.isPlaying());

        // The shadow gets a 60000 ms duration, so the control shows 01:00 as the total.
        player.setDuration(60000);
        ADNViewVideoControl control = (ADNViewVideoControl)watch.getChildAt(1);
        waitFor("the motion lines", () -> ReflectionHelpers.getField(control, "muoDocument") != null);
        idle(200);
        // The control keeps these fields private, so reflection reads them. 30 motion lines come
        // from its own request.
        Document motion = ReflectionHelpers.getField(control, "muoDocument");
        assertEquals(30, motion.getElementsByTagName("line").getLength());
        waitFor("the control drawn", () -> drawnTexts(control).contains("00:00/01:00"));

        // A square as wide as the control is high, at its left, toggles play. A tap halfway along
        // the rest seeks to half of 60 s, 30000 ms.
        tap(control, 10, 10);
        assertFalse(video.isPlaying());
        float half = control.getHeight() + (control.getWidth() - control.getHeight()) / 2f;
        tap(control, half, 10);
        assertEquals(30000, video.getCurrentPosition());
        assertTrue(drawnTexts(control).contains("00:30/01:00"));
        tap(control, 10, 10);
        assertTrue(video.isPlaying());

        // A motion line without its value is left out
        String full = motion.getElementsByTagName("line").item(0).getTextContent();
        // The second line keeps only the first 19 characters of a full line. After this reply the
        // control must still draw its time.
        byte[] reply = ("<root><line>" + full + "</line><line>" + full.substring(0, 19) + "</line></root>").getBytes();
        control.onXHRClose(reply, reply.length);
        assertTrue(drawnTexts(control).contains("00:30/01:00"));

        activity.onBackPressed();
        screen(ADNLayoutRecordBrowse.class);
        // Going back must stop the control's animator together with its screen.
        waitFor("the control's animation stopped with its screen", () -> !((TimeAnimator)ReflectionHelpers.getField(control, "muoTimeAnimator")).isRunning());
    }

    @Test
    public void aScreenLeftWhileLoadingStopsLoading() throws Exception
    {
        logIn();
        // Opening screen=brak puts up ADNLayoutLoading, and back returns to main while it is still
        // loading.
        activity.openWindow("app/getPanel.php?screen=brak");
        ADNLayoutLoading loading = (ADNLayoutLoading)activity.muoViewGroup;
        idle(1000);
        activity.onBackPressed();
        panel("main");
        idle(4000);
        // The XHR seen after 4 s is still the same object 4 s later. The abandoned loading screen
        // made no new request, and main stays current.
        ADNXhr last = loading.muoXHR;
        idle(4000);
        assertSame(last, loading.muoXHR);
        assertEquals("main", activity.muoViewGroup.msScreenID);
    }
}
