/*
 * Draws a scrollable list of item descriptions, each row over an on or off background bitmap
 * chosen by its checked flag, with a camera icon beside the text. Every touch event goes to
 * handleMotionEvent. A tap toggles the tapped row and, through onClick, hands its description to
 * the parent layout after a delay. A drag moves mfOffset directly, and on release it sets a fling
 * speed that onFrame applies on each tick of a TimeAnimator started by the first touch. draw
 * records mfScreenHeight and mfLogHeight, which the scroll clamps in onFrame and handleMotionEvent
 * then rely on.
 */
package pl.cyrorex;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

/**
 * Przewijana lista opisow z ikonami; klikniecie elementu przelacza jego zaznaczenie
 * i z opoznieniem przekazuje tytul elementu do layoutu
 */

public class ADNViewRecordBrowse extends ADNViewStatListList {

    /**
     * Timer and task for the pending delayed hand-off of a clicked title; each click replaces
     * both.
     */
    private TimerTask muoTimerTask = null;
    private Timer muoTimer = null;
    private String msClickedTitle = "";

    /**
     * Fling speed in pixels per millisecond added to mfOffset; a positive value moves further down
     * the list. It is set on release of a swipe and reset to 0 at either bound, below 0.5 px/ms,
     * or by a tap.
     */
    public float mfOffsetChangeOnAnimation = 0;
    TimeAnimator muoTimeAnimator = null;

    /**
     * Set on ACTION_DOWN to time the swipe, then reused by onFrame as the time of the previous
     * frame.
     */
    private long mlSwipeTime = 0;

    ADNViewRecordBrowse(Context context, ADNLayout oParent, Element element, ADNNetworkMonitor oMonitor) {
        super(context, oParent, element, oMonitor);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleMotionEvent(event.getX(), event.getY(), event.getAction());
            }
        });

    }

    /**
     * Does nothing while a finger is down (mbSwipe), so dragging and flinging never move the
     * offset at once. With a speed of 1.5 px/ms and 16 ms since the last frame, the offset grows
     * by 24 px.
     */
    private void onFrame(TimeAnimator animation, long totalTime, long deltaTime) {
        if(muoLayoutParent.mbReleased) { animation.cancel(); return; }
        if(!mbSwipe) {
            float fOffsetBefore = mfOffset;
            float fTmp = (System.currentTimeMillis()-mlSwipeTime)*mfOffsetChangeOnAnimation;
            mlSwipeTime = System.currentTimeMillis();
            mfOffset += fTmp;
            // If the list is shorter than the view, this gives a negative offset, which the next
            // check raises to 0.
            if(mfOffset + mfScreenHeight > mfLogHeight) {
                mfOffset = mfLogHeight - mfScreenHeight;
                mfOffsetChangeOnAnimation = 0;
            }
            if(mfOffset < 0) {
                mfOffset = 0;
                mfOffsetChangeOnAnimation = 0;
            }
            // Redraws only when the offset moved, so an idle animator does not lock the canvas on
            // every tick.
            if(fOffsetBefore != mfOffset)
                draw();
        }
    }

    /**
     * Kliknieto na dowolny z elementow (przekazywany tytul elementu)
     * Po 200 ms tytul jest przekazywany do layoutu nadrzednego
     */
    @Override
    public void onClick(String sTitle) {
        // The title is kept in a field that the task reads when it runs. A second click within the
        // delay cancels the pending task, and the new one passes the later title.
        msClickedTitle = sTitle;
        // The task cancels its own timer after the hand-off so the timer's thread ends.
        muoTimerTask = new TimerTask() {

            @Override
            public void run() {
                ((ADNLayoutRecordBrowse)muoLayoutParent).onClick(msClickedTitle);
                muoTimer.cancel();
            }
        };
        // Cancelling the older timer drops its pending task, so only the latest click reaches the
        // layout.
        if (muoTimer != null) muoTimer.cancel();
        muoTimer = new Timer();
        muoTimer.schedule(muoTimerTask, 1000 / 5);
    }

    @Override
    protected void draw() {
        Canvas canvas = lockCanvas(null);
        if (canvas == null) return;

        if(muoPositionClient == null) { unlockCanvasAndPost(canvas); return; }
        if(muoElement == null) { unlockCanvasAndPost(canvas); return; }

        // Row height is one rescaled unit, and the font is a third of 0.7 units.
        miFontSize = (int)muoLayoutParent.rescale(0.7) / 3;
        miItemSize = (int)muoLayoutParent.rescale(1);

        Paint oPaint = new Paint();
        oPaint.setStyle(Paint.Style.FILL);

        drawBackground(canvas);
        oPaint.setStyle(Paint.Style.FILL);

        oPaint.setColor(Color.WHITE);
        oPaint.setStrokeWidth(1);
        oPaint.setTextSize(miFontSize);
        oPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        int nTop = getTop();
        int nRight = getWidth();
        int nBottom = getHeight();

        // The scroll clamps read this height, so they only take effect after a first draw.
        mfScreenHeight = getHeight();

        // With offset 250 and miItemSize 100, drawing starts at item 2, placed at -50 so it is half
        // hidden.
        int nCTop = 0-(int)(mfOffset%miItemSize);
        int nItem = (int)(mfOffset/miItemSize);

        // Full list height, for example 12 items of 100 px give 1200.
        mfLogHeight = mauoItems.size()*miItemSize;

        // tla elementow i ikony
        for (; nItem < mauoItems.size(); nItem++)
        {
            RectF oRect = new RectF(0,nCTop+nTop,nRight,nCTop+miItemSize+nTop);
            if(mauoItems.get(nItem).mbChecked)
            {
                canvas.drawBitmap(muoMainActivity.muob_tlo_on, null, oRect, oPaint);
            }
            else
            {
                canvas.drawBitmap(muoMainActivity.muob_tlo_off, null, oRect, oPaint);
            }
            RectF oRectIcon = new RectF(muoPositionClient);
            // The icon is a square one row high, starting at 7.5% of the client width.
            oRectIcon.left = (int)(muoPositionClient.width()*0.075);
            oRectIcon.right = oRectIcon.left+miItemSize;
            oRectIcon.top = oRect.top;
            oRectIcon.bottom = oRectIcon.top+miItemSize;

            canvas.drawBitmap(muoMainActivity.muob_camera_icon, null, oRectIcon, oPaint);
            nCTop+=miItemSize;
            // Stops once the next row would start below the view's bottom.
            if(nCTop > nBottom)
                break;

        }
        // opisy elementow
        nCTop = 0-(int)(mfOffset%miItemSize);
        // The text pass restarts from the same first visible row. Each baseline sits at the row's
        // middle plus half the font size, so the text is roughly centred vertically.
        nItem = (int) (mfOffset/miItemSize);
        for (; nItem < mauoItems.size(); nItem++)
        {
            ADNViewStatListList.SelectedItem oItem = mauoItems.get(nItem);
            String sDescr = oItem.msDescr;
            canvas.drawText(sDescr, (int) (muoPositionClient.width() * 0.075) + miItemSize, nCTop + nTop + miItemSize / 2 + miFontSize / 2, oPaint);

            nCTop+=miItemSize;
            if(nCTop > nBottom)
                break;
        }

        oPaint.setColor(Color.WHITE);
        oPaint.setStrokeWidth(3);

        // Separator line drawn 4 px above the bottom edge.
        int nY = nBottom-4;
        canvas.drawLine(0,nY,nRight,nY,oPaint);

        unlockCanvasAndPost(canvas);

    }

    @Override
    boolean handleMotionEvent(float fX, float fY, int nAction) {

        if(nAction ==MotionEvent.ACTION_DOWN) {
            // Only the first touch creates and starts the animator, and it keeps running
            // afterwards.
            if(muoTimeAnimator == null) {
                muoTimeAnimator = new TimeAnimator();
                muoTimeAnimator.setTimeListener(new TimeAnimator.TimeListener() {
                    @Override
                    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                        onFrame(animation, totalTime, deltaTime);
                    }
                });
                muoTimeAnimator.start();
            }
            mbSwipe = true;
            mfSwipeStart = fY ;
            // The offset at touch-down is the base that ACTION_MOVE adds the finger's travel to.
            mfSwipeOffset =mfOffset;
            mlSwipeTime = System.currentTimeMillis();
        }
        if(nAction ==MotionEvent.ACTION_UP && mbSwipe) {
            mbSwipe = false;
            float fSwip = Math.abs(mfSwipeStart-fY);
            // A vertical travel under 10 px counts as a tap.
            if(fSwip < 10){
                // klikniecie - przelaczenie zaznaczenia elementu
                int nIndex = (int) Math.floor((mfOffset+fY-getTop())/miItemSize);
                if(nIndex < mauoItems.size()) {
                    // A tap during a fling only stops the fling and does not toggle the row.
                    if(mfOffsetChangeOnAnimation == 0) {
                        mauoItems.get(nIndex).mbChecked = !mauoItems.get(nIndex).mbChecked;
                        draw();
                        onClick(mauoItems.get(nIndex).msDescr);
                    }
                    mfOffsetChangeOnAnimation = 0;
                }
            }else {
                // predkosc przewijania dla animacji
                mfOffsetChangeOnAnimation = (mfSwipeStart - fY)/(System.currentTimeMillis() - mlSwipeTime);
                if(Math.abs(mfOffsetChangeOnAnimation) < 0.5){
                    mfOffsetChangeOnAnimation = 0;
                }
                // Resetting the time makes the first onFrame after release measure from this
                // moment.
                mlSwipeTime = System.currentTimeMillis();
            }
        }
        if(nAction ==MotionEvent.ACTION_MOVE) {
            if(mbSwipe)
            {
                // Moving the finger up advances the offset. It is clamped to the bottom only once
                // draw has set both heights above 0.
                if(mfSwipeStart > fY ) {
                    float fVal = mfSwipeStart-fY;
                    mfOffset = mfSwipeOffset + fVal;
                    if(mfLogHeight > 0 && mfScreenHeight > 0) {
                        if (mfOffset + mfScreenHeight > mfLogHeight) {
                            mfOffset = mfLogHeight - mfScreenHeight;
                            if (mfOffset < 0)
                                mfOffset = 0;
                        }
                    }
                }else {
                    // Moving the finger down moves the offset back, never below 0.
                    if(mfSwipeStart < fY ) {
                        float fVal = fY-mfSwipeStart;
                        mfOffset = mfSwipeOffset -fVal;
                        if (mfOffset < 0)
                            mfOffset = 0;
                    }
                }
                draw();
            }
        }
        // Returns true for every event, so the view consumes all touches.
        return true;
    }

}
