/*
 * A scrollable list of checkable rows, built from every "line" element under its layout element
 * and painted onto the view's texture surface. Touches either drag the list by moving mfOffset,
 * toggle the row under a short tap and pass its label to onClick, or set a fling speed when the
 * finger lifts. A TimeAnimator started when the surface becomes available calls onFrame, which
 * moves mfOffset by that speed, clamps it and redraws. draw() sets the row and font sizes plus
 * mfScreenHeight and mfLogHeight, so the clamps and the tap mapping depend on at least one draw
 * having run.
 */
package pl.cyrorex;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ADNViewStatListList extends ADNView {

    // Inc / Dec used to animate scrolling

    public float mfOffsetChangeOnAnimation = 0;

    TimeAnimator muoTimeAnimator = null;

    /**
     * Millisecond timestamp. During a drag it holds the touch-down time. After release it holds
     * the last animation step, so onFrame measures elapsed time from it.
     */
    private long  mlSwipeTime = 0;

    // Item size

    int miFontSize = 0;
    /**
     * Row height in pixels, reset by each draw from the parent's rescale of one unit. miFontSize
     * is set beside it as rescale(0.7) truncated and divided by 3.
     */
    public int miItemSize = 0;

    /**
     * One row: the label text, the id attribute of its line element, and the checked flag that
     * taps toggle.
     */
    public class SelectedItem
    {
        public String msDescr;
        public String msId;
        public boolean mbChecked;
    }

    public ArrayList<SelectedItem> mauoItems = new ArrayList<SelectedItem>();
    /**
     * Scroll position in pixels from the top of the whole list. The clamps keep it between 0 and
     * mfLogHeight - mfScreenHeight.
     */
    public float   mfOffset = 0;

    /**
     * True from touch down to touch up. While it is set, onFrame leaves mfOffset to the drag code.
     */
    protected boolean   mbSwipe = false;
    protected float     mfSwipeStart = 0;       // In pixels
    protected float     mfSwipeOffset = 0;      // In pixels
    protected float     mfLogHeight = 0;        // Log height in pixels
    protected float     mfScreenHeight = 0;     // Screen height in pixels

    ADNViewStatListList( Context context,
                         ADNLayout oParent,
                         Element oElement,
                         ADNNetworkMonitor oNetworkMonitor)  {

        super(context,oParent,oElement, oNetworkMonitor);

        // handleMotionEvent always returns true, so this view consumes every touch event it
        // receives.
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return handleMotionEvent(event.getX(), event.getY(), event.getAction());
            }
        });

        // getElementsByTagName matches descendants at any depth, in document order. Each match
        // becomes an unchecked row whose label is the element's text content.
        NodeList auoNodes = oElement.getElementsByTagName("line");

        for (int j=0; j<auoNodes.getLength(); j++)
        {
            Element oNode = (Element) auoNodes.item(j);

            SelectedItem oItem = new SelectedItem();

            oItem.mbChecked = false;
            oItem.msDescr  = oNode.getTextContent();
            oItem.msId = oNode.getAttribute("id");

            mauoItems.add(oItem);
        }

    }

    private void onFrame(TimeAnimator oAnimation, long lTimeSinceStart, long lTimeSinceLastFrame) {

        // Once the parent layout is released, the animator cancels itself and this frame does
        // nothing.
        if (muoLayoutParent.mbReleased) { oAnimation.cancel(); return; }
        if (mbSwipe==false)
        {
            float fOldOffset = mfOffset;

            // The offset grows by elapsed ms times the release speed: at 1.5 px/ms and 16 ms since
            // the last frame that is 24 px. The speed is not reduced here, so movement ends only
            // at a clamp or at the next touch.
            float   fIncrement =  (System.currentTimeMillis()-mlSwipeTime) * mfOffsetChangeOnAnimation;

            mlSwipeTime = System.currentTimeMillis();

            mfOffset += fIncrement;

            // Prevent overflow at the bottom

            if (mfOffset + mfScreenHeight>mfLogHeight)
            {
                mfOffset= mfLogHeight-mfScreenHeight;
            }

            if (mfOffset<0)
            {
                mfOffset = 0;
            }

            // Redraws only when the offset actually moved, so an idle list does not lock the
            // canvas on every frame.
            if (fOldOffset!=mfOffset)
            {
                draw();
            }
        }

    }
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture oSurfaceTexture, int width, int height)
    {
        super.onSurfaceTextureAvailable(oSurfaceTexture,width,height);

        draw();

        // Cancelling any earlier animator leaves only one animator driving onFrame per surface.
        if (muoTimeAnimator!=null) muoTimeAnimator.cancel();
        muoTimeAnimator = new TimeAnimator();
        muoTimeAnimator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime,
                                     long deltaTime) {
                onFrame(animation, totalTime, deltaTime);
            }
        });
        muoTimeAnimator.start();

    }


    @Override
    protected void draw() {

        Canvas oCanvas;

        oCanvas = lockCanvas(null);

        // A null canvas means the surface cannot be drawn yet. Each later early return unlocks and
        // posts the canvas first, so it is never left locked.
        if (oCanvas==null)
        {
            return;
        }

        if (muoPositionClient==null)
        {
            unlockCanvasAndPost(oCanvas);
            return;
        }

        if (muoElement==null)
        {
            unlockCanvasAndPost(oCanvas);
            return;
        }
        miFontSize = (int) muoLayoutParent.rescale(0.7)/3;

        miItemSize = (int) muoLayoutParent.rescale(1);

        Bitmap  bitmap_for_on = muoMainActivity.muob_tlo_on;
        Bitmap  bitmap_for_off = muoMainActivity. muob_tlo_off;

        Paint   oPaint;

        oPaint = new Paint();

        oPaint.setStyle(Paint.Style.FILL);

        drawBackground(oCanvas);

        oPaint.setStyle(Paint.Style.FILL);
        oPaint.setColor(Color.WHITE);
        oPaint.setStrokeWidth(1);
        oPaint.setTextSize(miFontSize);
        oPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        // how many rectangle can we draw
        int iYOffset;
        int iTop;
        int iRight;
        int iBottom;

        iTop = getTop();
        iRight = getWidth();
        iBottom = getHeight();

        // Kept for the bottom clamp in onFrame and handleMotionEvent. mfLogHeight below serves the
        // same clamps.
        mfScreenHeight = getHeight();

        // The first visible row starts partly above the top. For example, offset 250 with
        // miItemSize 100 starts row 2 at y = -50.
        iYOffset = 0-(int)(mfOffset % miItemSize);

        int iIndex = (int)(mfOffset / miItemSize);

        mfLogHeight = mauoItems.size() * miItemSize;

        // Item backgrounds and check icons

        while (iIndex<mauoItems.size())
        {
            SelectedItem    oSel = mauoItems.get(iIndex);

            RectF oRect2 = new RectF( 0,
             iYOffset + iTop, iRight,  iYOffset +  iTop + miItemSize);

            if (oSel.mbChecked)
            {
                oCanvas.drawBitmap( bitmap_for_on, null, oRect2, oPaint);

                // draw V

                Bitmap bitmap_for_check_icon = muoMainActivity. muob_check_icon;

                // Copying muoPositionClient only seeds the rectangle; all four sides are
                // overwritten below.
                RectF   oRectToDraw = new RectF(muoPositionClient);

                // The icon is a miFontSize square whose left edge is at 7.5% of the view width.
                oRectToDraw.left = (int)(iRight*0.075);
                oRectToDraw.right = oRectToDraw.left + miFontSize;
                // Works out to miItemSize/2 - miFontSize/2, which centres the icon square in the
                // row. With miItemSize 150 and miFontSize 50 it spans 50 to 100 below the row top.
                oRectToDraw.top = iYOffset + iTop + miItemSize/2 + miFontSize/2 - miFontSize;
                oRectToDraw.bottom = oRectToDraw.top + miFontSize;

                oCanvas.drawBitmap( bitmap_for_check_icon, null, oRectToDraw, oPaint);

            }
            else
            {
                oCanvas.drawBitmap( bitmap_for_off, null, oRect2, oPaint);
                oPaint.setColor(Color.WHITE);
            }

            iYOffset += miItemSize;
            // The walk stops after the first row that starts below the view height, so only
            // visible rows, including partial ones, are painted.
            if (iYOffset > iBottom) {
                break;
            }

            iIndex += 1;
        }

        // Resets to the same first row and y position for the label pass.
        iYOffset = 0-(int)(mfOffset % miItemSize);

        iIndex = (int)(mfOffset / miItemSize);

        while (iIndex<mauoItems.size())
        {
            // Each label starts one font size to the right of the icon's left edge. Its baseline
            // sits half a font size below the row centre.
            oCanvas.drawText(mauoItems.get(iIndex).msDescr, (int) (iRight * 0.075) + miFontSize, iYOffset + iTop + miItemSize / 2 + miFontSize / 2, oPaint);

            iYOffset += miItemSize;
            if (iYOffset > iBottom) {
                break;
            }

            iIndex += 1;
        }

        oPaint.setColor(Color.WHITE);
        oPaint.setStrokeWidth(3);
        // A 3 px white line drawn 4 px above the bottom edge.
        oCanvas.drawLine(0, iBottom-4, iRight, iBottom-4, oPaint);

        unlockCanvasAndPost(oCanvas);

    }

    @Override
    boolean handleMotionEvent(float fTouchX, float fTouchY, int iAction) {

        // Touch down stops any fling and records the start y, offset and time, which later drag
        // and speed steps measure from.
        if (iAction == MotionEvent.ACTION_DOWN) {
            mfOffsetChangeOnAnimation = 0; // a touch stops the list
            mbSwipe = true;
            mfSwipeStart = fTouchY; // In pixels
            mfSwipeOffset = mfOffset;
            mlSwipeTime = System.currentTimeMillis();
        }

        if (iAction == MotionEvent.ACTION_UP && mbSwipe) {
            mbSwipe = false;

            // A vertical movement under 10 px counts as a tap rather than a swipe.
            if (Math.abs(mfSwipeStart - fTouchY) < 10) {
                // Maps the touch to a row in list coordinates; offset 250, y 120 and miItemSize 100
                // select row 3. miItemSize stays 0 until the first draw.
                int iIndex = (int)Math.floor( (mfOffset + fTouchY - getTop()) / miItemSize);

                if  (iIndex<mauoItems.size())
                {
                    // The row is toggled and redrawn before onClick receives its label.
                    mauoItems.get(iIndex).mbChecked = !mauoItems.get(iIndex).mbChecked;
                    draw();
                    onClick(mauoItems.get(iIndex).msDescr);
                }
            } else {
                long lDuration = System.currentTimeMillis() - mlSwipeTime;
                // Speed is distance over duration. Lifting 300 px above the start after 200 ms
                // gives 1.5 px/ms downward through the list. Speeds under 0.5 px/ms are dropped,
                // so slow releases do not drift.
                mfOffsetChangeOnAnimation = (mfSwipeStart - fTouchY) / lDuration;

                if (Math.abs(mfOffsetChangeOnAnimation) < 0.5)
                {
                    mfOffsetChangeOnAnimation = 0;
                }

                // Restarting the clock here makes the first onFrame step measure from the release,
                // not from touch down.
                mlSwipeTime = System.currentTimeMillis(); // Will be used to calc inc on animation
            }
            //Finished swiping.
        }

        if (iAction == MotionEvent.ACTION_MOVE && mbSwipe) {
            // Moving the finger up raises the offset by the distance travelled. The bottom clamp
            // applies only once a draw has set both heights.
            if (mfSwipeStart > fTouchY) {
                mfOffset = mfSwipeOffset + (mfSwipeStart - fTouchY);

                if ((mfLogHeight > 0) && (mfScreenHeight > 0)) {
                    if (mfOffset + mfScreenHeight > mfLogHeight) {
                        mfOffset = (mfLogHeight - mfScreenHeight);
                        if (mfOffset < 0) {
                            mfOffset = 0;
                        }
                    }
                }

            } else if (mfSwipeStart < fTouchY) {
                // Moving the finger down lowers the offset. Only the zero floor applies in this
                // direction.
                mfOffset = mfSwipeOffset - (fTouchY - mfSwipeStart);

                if (mfOffset < 0) {
                    mfOffset = 0;
                }
            }
            draw();

        }


        return true;
    }

    // Meant to be overridden

    public void onClick(String sDescr)
    {

    }

}
