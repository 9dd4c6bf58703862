/*
 * Checks of app classes built directly in the test, without requests to the server: slider parsing
 * and hit rules, how a drag holds off server updates, block sizes, chart legend values, the XML
 * parser's root rule, and URL building. xml parses a string with ADNXmlParser for a given root
 * tag, col builds a col element with a chosen line2, and layout gives a 600 by 900 ADNLayout. The
 * AppTestBase activity, and the server process through address, still start before each test.
 */
package pl.cyrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.w3c.dom.Element;

public class RulesTest extends AppTestBase
{
    static Element xml(String sXml, String sRoot)
    {
        byte[] abXml = sXml.getBytes();
        // parse returns null unless the bytes hold exactly one root of the tag (see
        // xmlParserWantsExactlyOneRootOfTheTag).
        return ADNXmlParser.parse(abXml, abXml.length, sRoot);
    }

    static Element col(String sLine2)
    {
        return xml("<col type=\"\" class=\"off\" line1=\"Ściemniacz\" line2=\"" + sLine2 + "\"/>", "col");
    }

    /** A layout 600 px wide: 100 px a unit. */
    ADNLayout layout()
    {
        ADNLayout layout = new ADNLayout(activity, null, null);
        // The laid-out width fixes the unit that rescale and block sizes use.
        layout.layout(0, 0, 600, 900);
        return layout;
    }

    @Test
    public void sliderTakesTapsOnItsBarOnlyClampsAndSnapsToHalves()
    {
        ADNLayout layout = layout();
        // line2 "#slider 40 0 100 5" gives a slider at 40 on channel 5, and the later clamps show
        // 0 and 100 as its limits.
        ADNViewButtonSlider slider = new ADNViewButtonSlider(col("#slider 40 0 100 5"));
        assertTrue(slider.mbSlider);
        assertEquals("5", slider.msChannel);
        RectF client = new RectF(0, 0, 600, 200);
        // In this 600 px client the bar runs from x 220 to x 580.
        float barLeft = 220, barWidth = 360;

        // x 100 lies left of the bar, so the tap is refused and the value stays 40.
        assertFalse(slider.handleClick(100, 50, client, 10, false, layout));
        assertEquals(40f, slider.mfCurrent, 0f);
        // 37.9 percent along the bar becomes 37.5, the half at or below it.
        assertTrue(slider.handleClick(barLeft + barWidth * 0.379f, 50, client, 10, false, layout));
        assertEquals(37.5f, slider.mfCurrent, 0f);
        // x 900 is refused as a fresh tap but taken when the boolean argument is true, and then
        // clamped to 100. x -50 likewise clamps to 0.
        assertFalse(slider.handleClick(900, 50, client, 10, false, layout));
        assertTrue(slider.handleClick(900, 50, client, 10, true, layout));
        assertEquals(100f, slider.mfCurrent, 0f);
        assertTrue(slider.handleClick(-50, 50, client, 10, true, layout));
        assertEquals(0f, slider.mfCurrent, 0f);

        // An update with only two numbers keeps the slider and leaves its value at 0. A #progress
        // line turns the slider off.
        slider.update(col("#slider 7 0"));
        assertTrue(slider.mbSlider);
        assertEquals(0f, slider.mfCurrent, 0f);
        slider.update(col("#progress 7 0 10"));
        assertFalse(slider.mbSlider);
    }

    @Test
    public void serverValuesWaitWhileTheSliderIsDragged()
    {
        ADNViewButton dimmer = new ADNViewButton(activity, layout(), col("#slider 40 0 100 5"), null);
        dimmer.layout(0, 0, 600, 200);
        // ACTION_DOWN at the bar's middle, x 400, starts a drag and sets 50. A server update to 90
        // during the drag changes neither the value nor the element's line2.
        dimmer.handleMotionEvent(220 + 360 * 0.5f, 50, MotionEvent.ACTION_DOWN);
        assertTrue(dimmer.mbDrag);
        dimmer.update(col("#slider 90 0 100 5"));
        assertEquals(50f, dimmer.muoSlider.mfCurrent, 0f);
        assertEquals("#slider 40 0 100 5", dimmer.muoElement.getAttribute("line2"));
    }

    @Test
    public void blockSizesFollowTheirType()
    {
        ADNLayout layout = layout();
        // Each row holds type, line2, and the expected width and height in px at 100 px a unit. A
        // header, a slider and a progress line span the full 600 by 200, label_mini is 100 by 100,
        // and plain text is 200 by 200.
        String[][] cases = {{"header", "", "600", "200"}, {"label_mini", "", "100", "100"},
                {"", "#slider 1 0 2 3", "600", "200"}, {"", "#progress 1 0 2", "600", "200"}, {"", "tekst", "200", "200"}};
        for (String[] c : cases)
        {
            ADNViewButton block = new ADNViewButton(activity, layout,
                    xml("<col type=\"" + c[0] + "\" line2=\"" + c[1] + "\"/>", "col"), null);
            assertEquals(Arrays.toString(c), Integer.parseInt(c[2]), block.getDesWidth());
            assertEquals(Arrays.toString(c), Integer.parseInt(c[3]), block.getDesHeight());
        }
    }

    @Test
    public void chartSortsDatesAndTheLegendKeepsASeriesLastValue()
    {
        // Chart A's dates are out of order and chart B has one point. The legend's first text is
        // the cursor's date, then descr:value for each series.
        Element charts = xml("<root type=\"charts\"><chart descr=\"A\"><data date=\"202601020000\" value=\"2\"/>"
                + "<data date=\"202601010000\" value=\"1\"/><data date=\"202601030000\" value=\"3\"/></chart>"
                + "<chart descr=\"B\"><data date=\"202601010000\" value=\"10\"/></chart></root>", "root");
        ADNLayout layout = layout();
        ADNViewStatCharts chart = new ADNViewStatCharts(activity, layout, charts, null);
        layout.addView(chart);
        chart.layout(0, 0, 600, 400);
        ShadowTextureCanvas canvas = Shadow.extract(chart);

        // x 0, 300 and 600 reach A's first, middle and last dates after sorting. B shows its
        // single value, 10.0, at each of them.
        chart.handleMotionEvent(0, 0, MotionEvent.ACTION_DOWN);
        assertEquals(Arrays.asList("2026-01-01 00:00", "A:1.0", "B:10.0"), canvas.masTexts);
        chart.handleMotionEvent(300, 0, MotionEvent.ACTION_MOVE);
        assertEquals(Arrays.asList("2026-01-02 00:00", "A:2.0", "B:10.0"), canvas.masTexts);
        chart.handleMotionEvent(600, 0, MotionEvent.ACTION_UP);
        assertEquals(Arrays.asList("2026-01-03 00:00", "A:3.0", "B:10.0"), canvas.masTexts);
    }

    @Test
    public void xmlParserWantsExactlyOneRootOfTheTag()
    {
        assertEquals("ok", xml("<login status=\"ok\"/>", "login").getAttribute("status"));
        assertNull(xml("<root/>", "login"));
        // Null for a wrong root tag, two roots nested in another element, broken XML and plain
        // text.
        assertNull(xml("<x><root/><root/></x>", "root"));
        assertNull(xml("<root", "root"));
        assertNull(xml("auth", "root"));
    }

    @Test
    public void urlsCarryTheAccountUntilThereIsASession()
    {
        ADNNetworkMonitor monitor = new ADNNetworkMonitor();
        monitor.setUser("józef");
        monitor.setPassword("a&b c");
        // With no session, user and password are form-encoded as UTF-8: ó becomes %C3%B3, &
        // becomes %26 and a space becomes +. Once msSid is set, only sid is added, with / encoded
        // as %2F.
        assertEquals("app/getLive.php?camera=1&user=j%C3%B3zef&password=a%26b+c", monitor.buildUrl("app/getLive.php?camera=1"));
        monitor.msSid = "s/1";
        assertEquals("app/getLive.php?camera=1&sid=s%2F1", monitor.buildUrl("app/getLive.php?camera=1"));
    }
}
