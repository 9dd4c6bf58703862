/*
 * A toggle button for the log layout. Each touch-down flips the checked state, redraws the button
 * and tells the parent layout, which must be an ADNLayoutLog. draw paints the on or off background
 * bitmap for the current state and the label centred. When checked it also adds a check icon left
 * of the label.
 */
package pl.cyrorex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.w3c.dom.Element;

public class ADNViewLogButton  extends ADNView {

    public String msLabel= "";
    protected boolean mbChecked = false;

    ADNViewLogButton(Context oContext, ADNLayout oLayoutParent, Element oElement, ADNNetworkMonitor oNetworkMonitor)
    {
        super( oContext, oLayoutParent, oElement, oNetworkMonitor);

        // Sends every touch event to handleMotionEvent, whose return value tells the system
        // whether the event was consumed.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleMotionEvent(event.getX(), event.getY(), event.getAction());
            }
        });

    } //Init


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture oSurface, int iWidth, int iHeight)
    {
        super.onSurfaceTextureAvailable( oSurface,  iWidth,  iHeight);
        // The first drawing happens here because lockCanvas has no surface before the texture is
        // available.
        draw();
    }

    public void onClicked()
    {
        ((ADNLayoutLog)muoLayoutParent).onButtonClicked();
    }

    @Override
    boolean handleMotionEvent(float fX, float fY, int iAction)
    {
        // Only ACTION_DOWN toggles, so one tap flips the state once; returning true for every
        // action keeps the rest of the gesture coming to this view.
        if(iAction==MotionEvent.ACTION_DOWN)
        {
            mbChecked= !mbChecked;
            draw();
            onClicked();
        }
        return true;
    }

    @Override
    public void draw(){

        Canvas canvas = lockCanvas(null);
        if(canvas==null)        return;
        // A locked canvas must be posted back even when nothing is drawn, or the surface stays
        // locked.
        if(muoPositionClient==null)    { unlockCanvasAndPost(canvas); return; }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        drawBackground(canvas);

        //draw background
        Bitmap oBitmapBg= mbChecked?muoMainActivity.muob_tlo_on:muoMainActivity.muob_tlo_off;
        if(oBitmapBg!=null)
            canvas.drawBitmap(oBitmapBg, null, new RectF(muoPositionClient), paint);

        //draw text
        int topBar= (int) muoLayoutParent.rescale(0.7);
        // The font is one third of the scaled top bar height, the same size the log list uses.
        int iFontSize= topBar/3;

        Log.d("aidondebug", "log button draw - fontsize:"+iFontSize);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        paint.setTextSize(iFontSize);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        Rect bounds= new Rect();
        paint.getTextBounds(msLabel,0 ,msLabel.length(), bounds);

        int iLeft= ( (int)muoPositionClient.width()-bounds.width() )/2 ;
        // The label's top is centred vertically and the baseline sits one font size below it.
        int iTop= ( (int)muoPositionClient.height()-bounds.height() )/2+ iFontSize ;
        canvas.drawText(msLabel, iLeft, iTop, paint);

        //draw checkbox
        if(mbChecked)
        {
            Bitmap oCheckIcon= muoMainActivity.muob_check_icon;
            RectF oCheckPosition= new RectF(muoPositionClient);
            // The check icon is a square one font size wide, placed at 10% of the width, with its
            // bottom on the label baseline.
            oCheckPosition.top=iTop-iFontSize;
            oCheckPosition.bottom= iTop;
            oCheckPosition.left= (int)(muoPositionClient.width()*0.1);
            oCheckPosition.right= oCheckPosition.left+iFontSize;
            canvas.drawBitmap(oCheckIcon, null, oCheckPosition, paint);
        }

        unlockCanvasAndPost(canvas);



    }




}
