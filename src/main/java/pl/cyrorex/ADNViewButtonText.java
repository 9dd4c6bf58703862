/*
 * Static helpers that draw button labels. draw joins the non-empty line1 to line4 attributes,
 * splits the result on ";BR;" and stacks the lines around the middle of the area, halving the font
 * for "label_mini". It draws each line through drawText, which centres one line in a rectangle.
 * drawText and drawTextLeft both shorten text that is too wide and add "...".
 */
package pl.cyrorex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.w3c.dom.Element;

public class ADNViewButtonText {

    public static void draw(RectF oPositionLCD, Element oElement, Canvas oCanvas, int iFontSize) {


        if (oElement.getAttribute("type").equals("label_mini"))
            iFontSize /= 2;

        Paint oPaint = new Paint();
        oPaint.setColor(Color.RED);
        oPaint.setStrokeWidth(1);
        oPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        oPaint.setTextSize(iFontSize);


        RectF oPositionText = new RectF(oPositionLCD);

        float fDiffY = 0;
        // With an icon the text starts below the middle of the area; without one the baseline is
        // one font size from the canvas top, not from the area's top.
        if (!oElement.getAttribute("icon").isEmpty())
            fDiffY = oPositionLCD.top + oPositionLCD.height() / 2 + iFontSize;
        else fDiffY = iFontSize;
        // The text area begins one font size above the first baseline, so its height is what
        // remains down to the bottom of the area.
        oPositionText.top = fDiffY - iFontSize;

        oPaint.setColor(Color.WHITE);

        String sText = "";

        if (!oElement.getAttribute("line1").isEmpty()) {
            sText += oElement.getAttribute("line1");
        }
        if (!oElement.getAttribute("line2").isEmpty()) {
            sText += oElement.getAttribute("line2");
        }
        if (!oElement.getAttribute("line3").isEmpty()) {
            sText += oElement.getAttribute("line3");
        }
        if (!oElement.getAttribute("line4").isEmpty()) {
            sText += oElement.getAttribute("line4");
        }

        String[] sLines = sText.split(";BR;");
        float fHeight = sLines.length * iFontSize;
        if (fHeight > oPositionText.height()) fHeight = oPositionText.height();
        float fEmptySpaceHeight = oPositionText.height() - fHeight;
        fDiffY = fDiffY + fEmptySpaceHeight / 2;
        for (int i = 0; i < sLines.length; i++) {
            // Lines are centred across the full area rectangle, not the text rectangle.
            drawText(oCanvas, oPaint, sLines[i], fDiffY, oPositionLCD);
            fDiffY += iFontSize;
        }


    }

    protected static boolean drawText(Canvas oCanvas, Paint oPaint, String original, float yPosition, RectF oPositionLCD) {
        // Returns false only for an empty string, and draws nothing in that case.
        if (original.equals("")) return false;

        Rect bounds = new Rect();
        oPaint.getTextBounds(original, 0, original.length(), bounds);

        // E.g. a 200 px wide area and 120 px of text give an x of left + 40.
        float xPosition = oPositionLCD.left + (oPositionLCD.width() - bounds.width()) / 2;
        if (bounds.width() > oPositionLCD.width()) {
            String text = "";
            // Drops one character at a time from the end until the text plus "..." is narrower
            // than the area; if nothing fits, the i = 0 pass leaves "..." alone.
            for (int i = original.length(); i >= 0; i--) {
                text = original.substring(0, i) + "...";
                oPaint.getTextBounds(text, 0, text.length(), bounds);
                if (bounds.width() < oPositionLCD.width()) break;
            }
            oCanvas.drawText(text, oPositionLCD.left + (oPositionLCD.width() - bounds.width()) / 2, yPosition, oPaint);
            return true;
        } else oCanvas.drawText(original, xPosition, yPosition, oPaint);

        return true;
    }

    protected static boolean drawTextLeft(Canvas oCanvas, Paint oPaint, String original, float yPosition, RectF oPositionLCD) {
        if (original.equals("")) return false;


        Rect bounds = new Rect();
        oPaint.getTextBounds(original, 0, original.length(), bounds);

        float xPosition = oPositionLCD.left;
        if (bounds.width() > oPositionLCD.width()) {
            String text = "";
            for (int i = original.length(); i >= 0; i--) {
                text = original.substring(0, i) + "...";
                oPaint.getTextBounds(text, 0, text.length(), bounds);
                if (bounds.width() < oPositionLCD.width()) break;
            }
            // This version draws at canvas x 0 and uses the rectangle only for its width when
            // shortening the text.
            oCanvas.drawText(text, 0, yPosition, oPaint);
            return true;
        } else oCanvas.drawText(original, 0, yPosition, oPaint);
        return true;
    }


}
