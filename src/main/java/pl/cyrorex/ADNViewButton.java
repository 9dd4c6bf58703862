/*
 * Draws one panel button from its XML element and turns touches into server requests. The
 * element's type, class and line2 pick the look. It is either a header with logo and text lines, a
 * footer rule, or a background bitmap with plain text, a progress bar (line2 starting "#progress
 * ") or a slider (line2 starting "#slider "), each with an icon held by ADNViewButtonIcon. A click
 * on a button with channel_set, or a slider drag, sends a getPanel.php request through ADNXhr, and
 * the reply goes on the main thread to the parent ADNLayoutButtons to rebuild the window. During a
 * drag, mbDrag makes update() ignore server state.
 */
package pl.cyrorex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import org.w3c.dom.Element;

public class ADNViewButton extends ADNView implements ADNXhrCallback {
    ADNViewButtonIcon muoIcon = null;
    ADNViewButtonSlider muoSlider = null;
    ADNXhr muoXHR = null;
    boolean mbDrag = false;
    /**
     * Time of the drag start or of the last reply; ACTION_MOVE sends a new value only once more
     * than 100 ms have passed since it.
     */
    long mlSliderUpdateTime;

    ADNViewButton(Context context, ADNLayout oParentLayout, Element oElement, ADNNetworkMonitor oMonitor) {
        super(context, oParentLayout, oElement, oMonitor);
        setOpaque(false);
        muoSlider = new ADNViewButtonSlider(oElement);
        // The icon edge is 40% of the button height: a height of 200 pixels gives (int)(200*0.8/2)
        // = 80. getDesHeight() works here because the super constructor has already stored the
        // element.
        muoIcon = new ADNViewButtonIcon(this, oMonitor, (int)(getDesHeight()*0.8/2), muoMainActivity.getAppVersion(), context);
        if(!oElement.getAttribute("icon").isEmpty())
            muoIcon.downloadIcon(oElement.getAttribute("icon"));

    }

    @Override
    public int getDesWidth() {
        String type;
        String line2;

        type = muoElement.getAttribute("type");
        line2 = muoElement.getAttribute("line2");
        // Sizes are in layout units passed through rescale(): label_mini is 1 wide, header,
        // progress and slider buttons are 6 wide, everything else 2 wide.
        if(type.equals("label_mini")) {
            return (int)(muoLayoutParent.rescale(1.0));
        }
        if(type.equals("header")) {
            return (int)(muoLayoutParent.rescale(6.0));
        } else if(line2.length() > 10 && line2.substring(0,10).equals("#progress ")) {
            return (int)(muoLayoutParent.rescale(6.0));
        } else if (line2.length() > 8 && line2.substring(0,8).equals("#slider ")) {
            return (int)(muoLayoutParent.rescale(6.0));
        } else {
            return (int)(muoLayoutParent.rescale(2.0));
       }
    }
    @Override
    public int getDesHeight() {
        if(muoElement.getAttribute("type").equals("label_mini"))
            return (int)(muoLayoutParent.rescale(1.0));
        else
            return (int)(muoLayoutParent.rescale(2.0));
    }

    @Override
    public void update(Element oElement) {
        // Server updates are dropped during a drag, so a refresh carrying the old value cannot
        // move the slider away from the finger.
        if(mbDrag == false) {
            muoSlider.update(oElement);
            super.update(oElement);
            // The icon is fetched again only when its ID changes; an empty ID just clears
            // msIconID, so a later non-empty ID is fetched again.
            if(!muoIcon.msIconID.equals(oElement.getAttribute("icon")))
            {
                if(!oElement.getAttribute("icon").isEmpty())
                    muoIcon.downloadIcon(oElement.getAttribute("icon"));
                else
                    muoIcon.msIconID = "";
            }
        }
    }

    @Override
    boolean handleMotionEvent(float x, float y, int action) {
        int iFontSize;

        // Same font size as draw() uses, so the slider's hit test matches what is painted; the
        // cast happens before the division by 3, which is therefore integer division.
        iFontSize = (int)muoLayoutParent.rescale(0.7)/3;
        if(action == MotionEvent.ACTION_UP) {
            // On release the final value is sent even if a throttled request is still open, so the
            // server gets the position where the finger lifted.
            if(mbDrag == true && muoSlider.mbSlider == true) {
                muoSlider.handleClick(x, y, muoPositionClient, iFontSize, mbDrag, muoLayoutParent);
                draw();
                muoXHR = new ADNXhr();
                muoXHR.download(muoNetworkMonitor, "app/getPanel.php?screen=" + muoLayoutParent.msScreenID + "&channel=" + muoSlider.msChannel + "&value=" + muoSlider.mfCurrent, this);
            }
            mbDrag = false;
        } else if(action == MotionEvent.ACTION_MOVE) {
            if(mbDrag == true && muoSlider.mbSlider == true) {
                muoSlider.handleClick(x, y, muoPositionClient, iFontSize, mbDrag, muoLayoutParent);
                draw();
                // At most one move request is in flight, and none sooner than 100 ms after the
                // drag began or the last reply; onXHRClose and onXHRError clear muoXHR.
                if((System.currentTimeMillis()-mlSliderUpdateTime > 100) && muoXHR == null) {
                    muoXHR = new ADNXhr();
                    muoXHR.download(muoNetworkMonitor, "app/getPanel.php?screen=" + muoLayoutParent.msScreenID + "&channel=" + muoSlider.msChannel + "&value=" + muoSlider.mfCurrent, this);
                }
            }
        } else if(action == MotionEvent.ACTION_DOWN) {
            if(muoSlider.mbSlider == true) {
                // A drag starts only when handleClick accepts the press; otherwise the event falls
                // through to the final return.
                if(muoSlider.handleClick(x, y, muoPositionClient, iFontSize, mbDrag, muoLayoutParent)) {
                    mbDrag = true;
                    draw();
                    mlSliderUpdateTime = System.currentTimeMillis();
                    return true;
                }
            }
        } else if (action == 999) {
            // a real click (press and release)
            if(muoSlider.mbSlider == true) {
                // A click the slider accepts is consumed here, so the attributes below only act on
                // clicks it rejects.
                if(muoSlider.handleClick(x, y, muoPositionClient, iFontSize, mbDrag, muoLayoutParent)) {
                    return true;
                }
            }
            // channel_set, screen_to_go and url_to_go are tested in that order, and only the first
            // non-empty one acts.
            if(!muoElement.getAttribute("channel_set").isEmpty()) {
                muoMainActivity.vibrateOnPress();
                // The indicator stays up until onXHRClose or onXHRError hides it on the main
                // thread.
                showPB();
                muoXHR = new ADNXhr();
                muoXHR.download(muoNetworkMonitor, "app/getPanel.php?screen=" + muoLayoutParent.msScreenID + "&channel=" + muoElement.getAttribute("channel_set"), this);
            } else if(!muoElement.getAttribute("screen_to_go").isEmpty()) {
                muoMainActivity.vibrateOnPress();
                muoMainActivity.openWindow("app/getPanel.php?screen="+muoElement.getAttribute("screen_to_go"));
            } else if(!muoElement.getAttribute("url_to_go").isEmpty()) {
                muoMainActivity.vibrateOnPress();
                String sURL = muoElement.getAttribute("url_to_go");
                if(!sURL.startsWith("http://") && !sURL.startsWith("https://"))
                    sURL = "http://" + sURL;
                Log.d("aidondebug", "url=" + sURL);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(sURL));
                muoMainActivity.startActivity(intent);
            }
        }
        return true; //true means I handled the event
    }
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        super.onSurfaceTextureAvailable(texture, width, height);
        // The first frame can only be drawn once the surface exists; before that lockCanvas yields
        // null and draw() returns early.
        draw();
    }

    @Override
    void draw() {
        Canvas oCV = null;
        String type, cls;
        Bitmap loBmp;
        int     iFontSize;

        Paint oPaint;

        // Nothing is drawn before layout() has set the client rect, or without an element.
        if(muoPositionClient == null)
            return;
        if(muoElement == null)
            return;

        oCV = lockCanvas(null);
        if(oCV == null)
            return;

        oPaint = new Paint();
        oPaint.setStyle(Paint.Style.FILL);
            cls = muoElement.getAttribute("class");

            // The background goes first because the view is not opaque and everything below paints
            // over it.
            drawBackground(oCV);

            type = muoElement.getAttribute("type");
            if (type.equals("header")) {
                Rect oRect, rect2, rect3;
                int step;

                oRect = new Rect(0, 0, getWidth(), getHeight());
                rect2 = new Rect(oRect);
                step = rect2.height() / 10;

                rect2.left = (int)(oRect.width()/2.6);
                rect2.top = (int)(oRect.height()/3.7);
                rect2.right = rect2.left + (int)(oRect.width()/3.3);
                rect2.bottom = rect2.top + oRect.height()/4;
                oCV.drawBitmap(muoMainActivity.muob_logo, null, rect2, oPaint);

                oPaint.setColor(Color.WHITE);
                oPaint.setStrokeWidth(1);
                oPaint.setTextSize(step * 1.5f);
                oPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                loBmp = muoMainActivity.muob_kreska;
                rect3 = new Rect(oRect);
                ADNViewButtonText.drawTextLeft(oCV, oPaint, muoElement.getAttribute("line1"), oRect.height()/2-(int)(step * 1.5f)-loBmp.getHeight(), new RectF(rect3));

                loBmp = muoMainActivity.muob_kreska;
                rect3 = new Rect(oRect);
                rect3.top = oRect.height()/2-(int)(step * 1.0f);
                rect3.bottom = rect3.top+loBmp.getHeight();
                rect3.left = 0;
                rect3.right = rect3.left+loBmp.getWidth();
                oCV.drawBitmap(loBmp, null, rect3, oPaint);

                rect3 = new Rect(oRect);
                oPaint.setTextSize(step);
                ADNViewButtonText.drawTextLeft(oCV, oPaint, muoElement.getAttribute("line2"), rect3.height()/2+step*1, new RectF(oRect));
                ADNViewButtonText.drawTextLeft(oCV, oPaint, muoElement.getAttribute("line3"), rect3.height()/2+step*2, new RectF(oRect));
                ADNViewButtonText.drawTextLeft(oCV, oPaint, muoElement.getAttribute("line4"), rect3.height()/2+step*3, new RectF(oRect));
            } else {
                if((type.equals("footer") || type.equals("footer_last"))) {
                    oPaint.setColor(Color.WHITE);
                    oPaint.setStrokeWidth(3);
                    // A rule 10 pixels below the top; plain footers also get a vertical rule 10
                    // pixels from the right edge, inset 70 from top and bottom, which footer_last
                    // leaves out.
                    oCV.drawLine(0, 10, muoPositionClient.right, 10, oPaint);
                    if(!type.equals("footer_last"))
                        oCV.drawLine(muoPositionClient.right - 10, 70, muoPositionClient.right - 10, muoPositionClient.bottom - 70, oPaint);
                } else  {
                    loBmp = null;
                    // The class picks the background bitmap; any other class leaves only the
                    // layout background.
                    if (cls.equals("warn"))
                        loBmp = muoMainActivity.muob_tlo_warn;
                    else if (cls.equals("on"))
                        loBmp = muoMainActivity.muob_tlo_on;
                    else if (cls.equals("off"))
                        loBmp = muoMainActivity.muob_tlo_off;

                    if (loBmp != null) {
                        RectF oRect;

                        oRect = new RectF(muoPositionClient);
                        String line2 = muoElement.getAttribute("line2");
                        // For progress and slider buttons the bitmap covers only the left two
                        // layout units, the square that holds the icon.
                        if(line2.length() > 10 && line2.substring(0,10).equals("#progress "))
                            oRect.right = (float)(muoLayoutParent.rescale(2.0));
                        else if(line2.length() > 8 && line2.substring(0,8).equals("#slider "))
                            oRect.right = (float)(muoLayoutParent.rescale(2.0));

                        oCV.drawBitmap(loBmp, null, oRect, oPaint);
                    }
                }

                iFontSize = (int)muoLayoutParent.rescale(0.7)/3;
                String line2 = muoElement.getAttribute("line2");
                if(line2.length() > 10 && line2.substring(0,10).equals("#progress ")) {
                    RectF oRect;

                    oRect = new RectF(muoPositionClient);
                    oRect.right = (float)(muoLayoutParent.rescale(2.0));
                    // The icon is centred in that left square, while the progress bar and slider
                    // get the whole client rect.
                    ADNViewButtonProgress.draw(muoPositionClient, muoElement, oCV, muoContext, iFontSize, muoLayoutParent);
                    muoIcon.draw(oCV, oRect);
                } else if(line2.length() > 8 && line2.substring(0,8).equals("#slider ")) {
                    RectF oRect;

                    oRect = new RectF(muoPositionClient);
                    oRect.right = (float)(muoLayoutParent.rescale(2.0));
                    muoSlider.draw(muoPositionClient, oCV, muoContext, iFontSize, muoLayoutParent);
                    muoIcon.draw(oCV, oRect);
                } else {
                    ADNViewButtonText.draw(muoPositionClient, muoElement, oCV, iFontSize);
                    muoIcon.draw(oCV, muoPositionClient);
                }
            }
        // Posting the canvas is what shows the frame; every path after a successful lockCanvas
        // reaches this call.
        unlockCanvasAndPost(oCV);
    }

    @Override
    public void onXHRError() {
        // The indicator is a view, so hiding it is posted to the main looper instead of running on
        // the callback's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hidePB();
            }
        });
        // A failed request reopens the move throttle as a reply does.
        muoXHR = null;
    }
    @Override
    public void onXHRData(byte[] abData, int offset, int iLen) {
    }
    @Override
    public void onXHRClose(byte[] abData, int iLen) {
        String lsXML;
        // A body of exactly "auth" makes the activity call suicide().
        if(new String(abData, 0, iLen).equals("auth")==true)
            muoMainActivity.suicide();
        // The reply is decoded with the platform default charset and passed as panel XML to
        // updateWindow on the main thread.
        lsXML = new String(abData, 0, iLen);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hidePB();
                ((ADNLayoutButtons)muoLayoutParent).updateWindow(lsXML);
            }
        });
        // Resetting the time and clearing muoXHR reopen the drag throttle, so the next move is
        // sent no sooner than 100 ms after this reply.
        mlSliderUpdateTime = System.currentTimeMillis();
        muoXHR = null;
    }
}
