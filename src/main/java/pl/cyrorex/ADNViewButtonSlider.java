/*
 * Models a slider button read from an XML element. update copies the four line attributes and
 * switches to slider mode when line2 starts with "#slider ". In that mode it reads the current
 * value, min, max and channel from line2's tokens. draw paints line1's text, a fill bitmap, a
 * cursor bitmap placed by the current value's fraction of the range, and a value label above the
 * cursor. handleClick turns a touch x coordinate back into a value between min and max, rounded
 * down to a 0.5 step.
 */
package pl.cyrorex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Locale;

import org.w3c.dom.Element;

public class ADNViewButtonSlider {
    Element muoElement= null;
    float mfMax= 0;
    float mfMin= 0;
    float mfCurrent= 0;
    String msChannel= "";
    String msLine1= "";
    String msLine2= "";
    String msLine3= "";
    String msLine4= "";
    boolean mbSlider= false;


    ADNViewButtonSlider(Element oElement){
        update(oElement);
    }

    public void update(Element oElement){
        muoElement= oElement;
        msLine1 = muoElement.getAttribute("line1");
        msLine2 = muoElement.getAttribute("line2");
        msLine3 = muoElement.getAttribute("line3");
        msLine4 = muoElement.getAttribute("line4");
        // The length check keeps substring(0, 8) from throwing, and a line2 of exactly "#slider "
        // is not treated as a slider; "#slider 5 0 10 ch1" splits into five tokens.
        if (msLine2.length()>8 && msLine2.substring(0, 8).equals("#slider ")) {
            //set slider

            mbSlider= true;
            String[] sParts= msLine2.split("\\s+");
            // With any other token count the slider flag is still set but the previous value,
            // range and channel are kept; a non-numeric token makes parseFloat throw
            // NumberFormatException.
            if(sParts.length==5){
                mfCurrent= Float.parseFloat(sParts[1]);
                mfMin= Float.parseFloat(sParts[2]);
                mfMax= Float.parseFloat(sParts[3]);
                msChannel= sParts[4];
            }

        }
        else {
            mbSlider= false;

        }


    } //update

    public void draw(RectF oPositionLCD, Canvas oCanvas, Context oContext, int iFontSize, ADNLayout oLayoutParent){

        Paint oPaint = new Paint();
        oPaint.setColor(Color.WHITE);
        oPaint.setStrokeWidth(1);
        oPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        oPaint.setTextSize(iFontSize);

        // The text baseline starts one font size below the vertical middle of the button area.
        float fDiffY= oPositionLCD.top;
        fDiffY+= oPositionLCD.height()/2+iFontSize;
        RectF oPositionText= new RectF(oPositionLCD);
        oPositionText.top= oPositionLCD.top;
        oPositionText.top+= oPositionLCD.height()/2;
        oPositionText.top+= iFontSize;
        oPositionText.right= (int) oLayoutParent.rescale(2);

        //draw Main text
        //second line is drawn as slider
        String[] sLines= msLine1.split(";BR;");

        // The text block height is capped at the text area height, and the leftover space is split
        // evenly above and below the block.
        float fHeight2= sLines.length*iFontSize;
        if(fHeight2>oPositionText.height()) fHeight2=oPositionText.height();
        float fEmptySpaceHeight= oPositionText.height()-fHeight2;
        float fDiffY2= fDiffY+fEmptySpaceHeight/2.0f;
        for(int i=0; i<sLines.length; i++) {
            ADNViewButtonText.drawText(oCanvas, oPaint, sLines[i], fDiffY2, oPositionText);
            fDiffY2+= iFontSize;
        }

        //draw slider
        float fRange= mfMax-mfMin;
        float fValueFromMin= mfCurrent-mfMin;

        //fill
        Paint oPaint2= new Paint();
        Bitmap oFill=  oLayoutParent.muoMainActivity.muob_progressbar_pasek;
        RectF oFillPos= new RectF(oPositionLCD);
        oFillPos.top= (int) oLayoutParent.rescale(1);
        oFillPos.bottom= oFillPos.top+oFill.getHeight();
        oFillPos.left= (int) oLayoutParent.rescale(2) + 20;
        oFillPos.right-=20;
        oCanvas.drawBitmap(oFill, null, oFillPos, oPaint2);

        //draw cursor
        float ffWidthFilled= oFillPos.width();
        // The filled width is scaled by the value's fraction of the range, e.g. min 0, max 10,
        // current 5 and a 200 px bar give a 100 px offset.
        float ftToRight= ffWidthFilled*(fValueFromMin/fRange);
        RectF oCursor= new RectF(oFillPos);
        oCursor.right=oCursor.left+ftToRight;

        Bitmap oCursorBitmap=  oLayoutParent.muoMainActivity.muob_progressbar_suwak;
        // The cursor's left edge, not its centre, sits at the filled position.
        oCursor.left=  (int) oLayoutParent.rescale(2) + 20 + ftToRight;
        oCursor.right= oCursor.left+ oCursorBitmap.getWidth();
        // Centres the cursor bitmap vertically on the bar.
        oCursor.top= oFillPos.top -oCursorBitmap.getHeight()/2+oFillPos.height()/2.0f;
        oCursor.bottom= oCursor.top+ oCursorBitmap.getHeight();
        oCanvas.drawBitmap(oCursorBitmap, null, oCursor, oPaint2);

        //draw value
        float fExtraMargin= 80.0f;
        // The label box starts 80 px left of the cursor centre and ends 80 px past its right edge,
        // so short labels fit without truncation.
        oCursor.left+= oCursorBitmap.getWidth()/2;
        oCursor.left-=fExtraMargin;
        oCursor.right+=fExtraMargin;
        // The label is line3, the number and line4 joined, with its baseline one font size above
        // the cursor.
        ADNViewButtonText.drawText(oCanvas,oPaint, msLine3+mfCurrent+msLine4, oCursor.top-iFontSize, oCursor);

    } //draw

    public boolean handleClick(float fX, float fY, RectF oPositionLCD, int iFontSize, boolean forceClick, ADNLayout oLayoutParent) {

        float ffLeftFilled= oPositionLCD.left;
        ffLeftFilled+= (float) oLayoutParent.rescale(2);
        ffLeftFilled +=20;

        RectF oFillPos= new RectF(oPositionLCD);
        oFillPos.left=ffLeftFilled;
        // The drawn bar ends 20 px before the right edge, so values map over that width.
        float ffWidthFilled= oFillPos.width()-20;

        // forceClick skips the hit test, so a touch outside the bar still moves the value, clamped
        // to an end.
        if(!forceClick)
        if(!oFillPos.contains(fX,fY)) return false; //click outside fill area

        float fToSliderRight= fX-ffLeftFilled;
        // E.g. bar left 100, width 200 and x 150 give 0.25, which maps to 2.5 on a 0 to 10 range.
        float fFraction= fToSliderRight/ffWidthFilled;
        if(fFraction>1) fFraction=1;
        if(fFraction<0) fFraction=0;
        mfCurrent= mfMin+fFraction*(mfMax-mfMin);
        if(mfCurrent<mfMin) mfCurrent=mfMin;
        if(mfCurrent>mfMax) mfCurrent=mfMax;

        // Truncating the value divided by 0.5 snaps it to a 0.5 step: 2.7 becomes 5.4, then 5,
        // then 2.5; negative values move toward zero.
        float fDiv= mfCurrent/0.5f;
        fDiv= (int)fDiv;
        mfCurrent = fDiv*0.5f;

        //round for 2 digits precision
        // Locale.US forces a '.' separator so parseFloat can read it back; a comma locale would
        // make it throw.
        String sRounded= String.format(Locale.US,"%.2f",mfCurrent);
        mfCurrent=Float.parseFloat(sRounded);

        return true; //click on slider possition

    } //handleClick

} //ADNViewButtonSlider class
