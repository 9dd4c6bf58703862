/*
 * A scrolling log view over the element's "line" children. Warn lines are drawn in red, and with
 * mbOnlyWarnings set only warn lines are shown. Touch-down starts a drag, move sets mfOffset
 * directly, and release turns the swipe speed into mfOffsetChangeOnAnimation. A TimeAnimator,
 * started when the surface becomes available, calls onFrame each frame to keep scrolling at that
 * speed. draw stores mfLogHeight and mfScreenHeight, which the drag and animation code use to stop
 * at the end of the log.
 */
package pl.cyrorex;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ADNViewLogList extends ADNView{

    /**
     * The number of pixels scrolled past the top of the log; always kept at zero or above.
     */
    public float mfOffset= 0.0f;
    /**
     * The scroll speed in pixels per millisecond; it changes only on release, so scrolling
     * continues until an end stops it.
     */
    public float mfOffsetChangeOnAnimation= 0.0f;
    TimeAnimator muoTimeAnimator= null;
    private long mlSwipeTime= 0;
    private boolean mbSwipe= false;
    private float mfSwipeStart= 0;
    private float mfSwipeOffset= 0;
    private float mfLogHeight= 0;
    private float mfScreenHeight = 0;
    public boolean mbOnlyWarnings= false;

    ADNViewLogList(Context oContext, ADNLayout oLayoutParent, Element oElement, ADNNetworkMonitor oNetworkMonitor)
    {
        super( oContext, oLayoutParent, oElement, oNetworkMonitor);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleMotionEvent(event.getX(), event.getY(), event.getAction());
            }
        });

    } //Init

    private void onFrame(TimeAnimator animation, long totalTime, long deltaTime) {
        // Stops the animator once the parent layout is released, so frames stop arriving for a
        // layout no longer in use.
        if(muoLayoutParent.mbReleased) { animation.cancel(); return; }

        // Skips frames while a finger is down so the drag alone sets the offset.
        if(mbSwipe==false) {
            float fOld = mfOffset;
            // Speed times elapsed time since the last frame, e.g. 1.0 px/ms over 16 ms moves 16
            // px.
            mfOffset += (System.currentTimeMillis() - mlSwipeTime) * mfOffsetChangeOnAnimation;
            mlSwipeTime = System.currentTimeMillis();
            // The lower clamp comes second, so a log shorter than the screen ends up at offset 0.
            if (mfOffset + mfScreenHeight > mfLogHeight) mfOffset = mfLogHeight - mfScreenHeight;
            if (mfOffset < 0) mfOffset = 0;
            if (fOld != mfOffset) draw();
        }

    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture oSurface, int iWidth, int iHeight)
    {
        super.onSurfaceTextureAvailable(oSurface,iWidth,iHeight);
        draw();


        //list animation
            if(muoTimeAnimator!=null) muoTimeAnimator.cancel();
            muoTimeAnimator = new TimeAnimator();
            muoTimeAnimator.setTimeListener(new TimeAnimator.TimeListener() {
                @Override
                public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                    onFrame(animation, totalTime, deltaTime);
                }
            });
            muoTimeAnimator.start();


    }

    @Override
    protected void draw(){

        Canvas canvas = lockCanvas(null);
        if(canvas==null)        return;
        if(muoPositionClient==null)    { unlockCanvasAndPost(canvas); return; }
        if(muoElement==null)    { unlockCanvasAndPost(canvas); return; }


        Paint oPaint= new Paint();
        oPaint.setStyle(Paint.Style.FILL);

        drawBackground(canvas);

        //draw text
        int iFontSize= (int) muoLayoutParent.rescale(0.7)/3;

        oPaint.setColor(Color.WHITE);
        oPaint.setStrokeWidth(1);
        oPaint.setTextSize(iFontSize);
        oPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        float fFontSize= oPaint.getTextSize();

        int iTop= getTop();
        int iLeft= 0;
        int iHeight= getHeight();
        mfScreenHeight= getHeight();

        //draw with offset
        int iYPos= 0-(int)(mfOffset%fFontSize);
        int iFirstLine= (int)(mfOffset/fFontSize);
        NodeList oLineList= muoElement.getElementsByTagName("line");

        if(mbOnlyWarnings==false)
        {
            mfLogHeight= iFontSize*oLineList.getLength();
        }
        else
        {
            // In warnings mode the scrollable height counts only warn lines.
            mfLogHeight= 0;
            for (int i= 0; i<oLineList.getLength(); i++) {
                Element oLineElement = (Element) oLineList.item(i);
                if(oLineElement.getAttribute("type").equals("warn"))
                    mfLogHeight+= fFontSize;
            }
        }

        // With only warnings, the offset counts warning lines, so the first ones shown are skipped
        for (int i= mbOnlyWarnings?0:iFirstLine; i<oLineList.getLength(); i++) {
            Element oLineElement = (Element)  oLineList.item(i);
            if((oLineElement.getAttribute("type").equals("warn") && mbOnlyWarnings==true) || mbOnlyWarnings==false)
            {
                // Post-decrement skips exactly iFirstLine warnings before drawing begins.
                if(mbOnlyWarnings && iFirstLine-- > 0) continue;
                String s = oLineElement.getTextContent();


                if(oLineElement.getAttribute("type").equals("warn"))
                {
                    oPaint.setColor(Color.RED);
                    canvas.drawText(s, iLeft, iYPos+iTop+iFontSize, oPaint);
                    oPaint.setColor(Color.WHITE);
                }
                else  canvas.drawText(s, iLeft, iYPos+iTop+iFontSize, oPaint);

                iYPos+= iFontSize;

                // Stops once a baseline passes the bottom of the view, so lines below it are not
                // drawn.
                if(iYPos>iHeight) break;
            }
        }

        unlockCanvasAndPost(canvas);

    }

    @Override
    boolean handleMotionEvent(float fX, float fY, int iAction)
    {
        if(iAction==MotionEvent.ACTION_DOWN)
        {
            mbSwipe= true;
            mfSwipeStart= fY;
            mfSwipeOffset= mfOffset;
            mlSwipeTime= System.currentTimeMillis();
        }

        if(iAction==MotionEvent.ACTION_UP && mbSwipe==true)
        {
            mbSwipe= false;
            // The speed is the distance moved divided by the gesture time, e.g. from 500 to 300 in
            // 200 ms gives 1.0 px/ms, which scrolls further down the log.
            mfOffsetChangeOnAnimation= (mfSwipeStart-fY)/ (System.currentTimeMillis()-mlSwipeTime);
            // Releases slower than 0.5 px/ms stop the list instead of letting it drift.
            if(Math.abs(mfOffsetChangeOnAnimation)<0.5) mfOffsetChangeOnAnimation=0.0f;
            mlSwipeTime= System.currentTimeMillis();
        }

        if(iAction==MotionEvent.ACTION_MOVE && mbSwipe==true)
        {
            // Dragging up raises the offset; the end clamp applies only after draw has set both
            // heights.
            if(mfSwipeStart>fY)
            {
                float fDiff= mfSwipeStart-fY;
                mfOffset= mfSwipeOffset+ fDiff;
                if(mfLogHeight>0 && mfScreenHeight>0)
                if(mfOffset+mfScreenHeight>mfLogHeight)
                {
                    mfOffset= mfLogHeight-mfScreenHeight;
                    if(mfOffset<0) mfOffset=0;
                }
            }
            else
            if(mfSwipeStart<fY)
            {
                float fDiff= fY-mfSwipeStart;
                // Dragging down lowers the offset, which is clamped at zero.
                mfOffset= mfSwipeOffset- fDiff;
                if(mfOffset<0) mfOffset=0;
            }

            draw();
        }

        return true;
    }


}
