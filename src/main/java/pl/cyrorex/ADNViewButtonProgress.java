/*
 * Paints a progress button's contents from its element. line2 has the form "#progress value min
 * max", split on whitespace. line1 is drawn as text in the lower half of the icon column. An
 * outlined 64-pixel bar, with a fill proportional to the value, sits one layout unit from the top
 * to the right of that column. Above the fill's end go line3, the value and line4 as a label.
 */
package pl.cyrorex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.w3c.dom.Element;

public class ADNViewButtonProgress {
    public static void draw(RectF oRect, Element oElement, Canvas oCV, Context oContext, int iFontSize, ADNLayout oLayout) {
        String line1, line2, line3, line4;
        float dValue, dMin, dMax;
        String[] loParams;

        line1 = oElement.getAttribute("line1");
        line2 = oElement.getAttribute("line2");
        line3 = oElement.getAttribute("line3");
        line4 = oElement.getAttribute("line4");
        loParams = line2.split("\\s+");
        dValue = dMin = dMax = 0;
        // Exactly four parts are needed, the first being the "#progress" tag; any other count
        // leaves value, min and max at 0, and a non-numeric part makes parseFloat throw
        // NumberFormatException.
        if(loParams.length == 4) {
            dValue = Float.parseFloat(loParams[1]);
            dMin = Float.parseFloat(loParams[2]);
            dMax = Float.parseFloat(loParams[3]);
        }

        Paint oPaint;
        oPaint = new Paint();
        oPaint.setColor(Color.WHITE);
        oPaint.setStrokeWidth(1);
        oPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        oPaint.setTextSize(iFontSize);

        RectF oRectText;
        float textY;
        String[] paragraphs;

        // The text area starts one font line below the vertical centre and spans only the left two
        // layout units, the same column the icon is drawn in.
        textY = oRect.top+oRect.height()/2 + iFontSize;
        oRectText = new RectF(oRect);
        oRectText.top = oRect.top+oRect.height()/2 + iFontSize;
        oRectText.right = (int)(oLayout.rescale(2.0));
        // ";BR;" splits line1 into lines of iFontSize each. The block is centred in the
        // lower half, and its height is capped to that area.
        paragraphs = line1.split(";BR;");
        float textsHeight = paragraphs.length*iFontSize;
        if(textsHeight > oRectText.height())
            textsHeight = oRectText.height();
        textY += (oRectText.height()-textsHeight)/2;

        for(int iParagraph = 0; iParagraph < paragraphs.length; iParagraph++) {
            ADNViewButtonText.drawText(oCV, oPaint, paragraphs[iParagraph], textY, oRectText);
            textY += iFontSize;
        }


        oPaint.setStrokeWidth(2);
        oPaint.setStyle(Paint.Style.STROKE);

        RectF oRectProgressBar;
        oRectProgressBar = new RectF(oRect);
        oRectProgressBar.top = (int)oLayout.rescale(1.0);
        oRectProgressBar.bottom = oRectProgressBar.top+64;
        oRectProgressBar.left = (int)(oLayout.rescale(2.0)) + 20;
        oRectProgressBar.right = oRectProgressBar.right - 20;
        oPaint.setColor(oContext.getResources().getColor(R.color.colorOff));
        oCV.drawRect(oRectProgressBar, oPaint);

        oPaint.setStrokeWidth(2);
        oPaint.setStyle(Paint.Style.FILL);

        // The fill width is the value's share of the range: value 25, min 0 and max 100 on a
        // 400-pixel bar fill 100 pixels.
        float dBarWidth = ((dValue-dMin)/(dMax-dMin))*oRectProgressBar.width();
        oRectProgressBar.right = oRectProgressBar.left + dBarWidth;
        oPaint.setColor(oContext.getResources().getColor(R.color.colorOff));
        oCV.drawRect(oRectProgressBar, oPaint);

        oPaint.setColor(Color.WHITE);
        // The label box is 160 pixels wide, centred on the fill's end, with text 16 pixels above
        // the bar; the value prints as a float, so 25 appears as "25.0".
        oRectProgressBar.left = oRectProgressBar.right-80;
        oRectProgressBar.right = oRectProgressBar.right+80;
        ADNViewButtonText.drawText(oCV, oPaint, line3+dValue+line4, oRectProgressBar.top-16, oRectProgressBar);
    }
}
