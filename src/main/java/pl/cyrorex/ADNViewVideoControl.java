/*
 * Draws a playback bar for a VideoView onto this view's canvas: a play/pause square at the left, a
 * slider with a gray band over the unplayed part, a red filled graph of motion values fetched from
 * the server, and a mm:ss/mm:ss time label. The constructor starts an ADNXhr request whose
 * onXHRClose parses the reply into muoDocument and redraws. A TimeAnimator polls the VideoView
 * each frame and redraws only when duration or position changed and no drag is running. Touches go
 * through onMouse and setPos, which hit-test the rectangles that draw() caches, so touches do
 * nothing until a draw with a known duration has run.
 */
package pl.cyrorex;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//-----------------------------------------------------------------------------
public class ADNViewVideoControl extends ADNView implements ADNXhrCallback {
//-----------------------------------------------------------------------------
   private long mlVideoDuration = -1;
   /**
    * Position in ms shown by the bar; while dragging it holds the drag position instead of the
    * player's.
    */
   private long mlVideoPos = 0;
   /**
    * Null until draw() gets past the duration check; onMouse ignores button touches while null.
    */
   private RectF muoRectButton = null;
   private RectF muoRectSlider = null;
   private ADNXhr muoXHR = null;
   /**
    * Raw reply text of the motion request, kept alongside the parsed muoDocument.
    */
   private String msMotionXML = "";
   private Document muoDocument = null;
   private String msVideo = "";
   private String msCamera = "";
   /**
    * Set by a touch-down inside the slider and cleared on release or cancel; while true the
    * animator does not overwrite mlVideoPos.
    */
   private boolean mbDragging = false;
   private VideoView muoVideoView = null;
   private TimeAnimator muoTimeAnimator = null;

//-----------------------------------------------------------------------------
   ADNViewVideoControl(Context oContext, ADNLayout oLayout, Element oXmlElement, ADNNetworkMonitor oNetworkMonitor, VideoView oVideoView) {
//-----------------------------------------------------------------------------
      super(oContext, oLayout, oXmlElement, oNetworkMonitor);
      // Stays visible until the animator first sees a duration or position change.
      muoLayoutParent.showRefreshPB();
      msCamera = oXmlElement.getAttribute("camera");
      msVideo = oXmlElement.getAttribute("video");

      try {
         // Only the video name is URL-encoded; the camera is inserted as-is, and ADNXhr prepends
         // its prefix and appends auth parameters. If encoding throws, no request is sent,
         // muoDocument stays null and no graph is drawn.
         String sUrl = "app/getMotion.php?camera=" + msCamera + "&video=" + URLEncoder.encode(msVideo,"UTF-8");
         muoXHR = new ADNXhr();
         muoXHR.download(oNetworkMonitor,sUrl,this);
      } catch (UnsupportedEncodingException ex) {
      }

      muoVideoView = oVideoView;

      // The listener returns true for every event so that MOVE and UP events after a DOWN keep
      // arriving.
      setOnTouchListener(new OnTouchListener() {
      @Override public boolean onTouch(View oView, MotionEvent oEvent) {
         if (oEvent.getAction() == MotionEvent.ACTION_DOWN || oEvent.getAction() == MotionEvent.ACTION_UP || oEvent.getAction() == MotionEvent.ACTION_MOVE || oEvent.getAction() == MotionEvent.ACTION_CANCEL) onMouse(oEvent);
         return true;
      }});

      muoTimeAnimator = new TimeAnimator();
      muoTimeAnimator.setTimeListener(new TimeAnimator.TimeListener() {
         @Override
         public void onTimeUpdate(TimeAnimator animation, final long totalTime, final long deltaTime) {
            // Each animation frame runs these checks in order before reading the player.
            if (muoVideoView == null) return;
            // Once the parent layout is released the animator stops itself, ending all further
            // redraws.
            if (muoLayoutParent.mbReleased) { animation.cancel(); return; }
            // While the activity is paused, playback is paused and no redraw happens.
            if (muoMainActivity.isPaused()) {
               if (muoVideoView.isPlaying()) muoVideoView.pause();
               return;
            }
            long lDuration = muoVideoView.getDuration();
            long lPos = muoVideoView.getCurrentPosition();
            // Comparing with the cached values keeps draw() from running on frames where nothing
            // changed.
            if (lDuration != mlVideoDuration || lPos != mlVideoPos) {
               // The cached values are not updated while dragging, so the first frame after the
               // drag ends still sees a difference and redraws.
               if (!mbDragging) {
                  muoLayoutParent.hideRefreshPB();
                  mlVideoDuration = lDuration;
                  mlVideoPos = lPos;
                  draw();
               }
            }
         }
      });

      (new Handler(Looper.getMainLooper())).post(new Runnable() { public void run() {
         // Started through a main-looper Handler because an Android animator needs a Looper thread
         // to deliver its frames.
         muoTimeAnimator.start();
      }});
   }

//-----------------------------------------------------------------------------
   @Override
   protected void draw() {
//-----------------------------------------------------------------------------
      Canvas oCanvas = lockCanvas(null);
      // lockCanvas returns null while no surface exists; onSurfaceTextureAvailable calls draw()
      // again once it does.
      if (oCanvas == null) return;
      if (muoPositionClient == null) { unlockCanvasAndPost(oCanvas); return; }

      // The whole view is cleared to white before anything else is drawn.
      final RectF oRectFrame = new RectF(0,0,getWidth(),getHeight());

      Paint oPaint = new Paint();
      oPaint.setStyle(Paint.Style.FILL);
      oPaint.setColor(Color.WHITE);
      oCanvas.drawRect(oRectFrame,oPaint);

      oPaint.setStyle(Paint.Style.STROKE);
      oPaint.setColor(Color.BLACK);
      oPaint.setStrokeWidth(1);

      if (muoVideoView == null) {
         unlockCanvasAndPost(oCanvas);
         return;
      }

      // -1 means the animator has not yet recorded a duration, so only the white background is
      // posted and the hit rectangles keep their previous values.
      if (mlVideoDuration == -1) {
          unlockCanvasAndPost(oCanvas);
          return;
      }

      // BUTTON
      float fButton = getHeight();
      // The button is a square whose side is the view height, and the slider takes the remaining
      // width.
      muoRectButton = new RectF(0,0,fButton,fButton);
      muoRectSlider = new RectF(fButton,0,getWidth(),getHeight());
      oPaint.setStyle(Paint.Style.FILL);
      if (muoVideoView != null) {
         if (muoVideoView.isPlaying()) oCanvas.drawBitmap(muoMainActivity.muob_pause_icon, null, muoRectButton, oPaint);
         else oCanvas.drawBitmap(muoMainActivity.muob_play_icon, null, muoRectButton, oPaint);
      }

      // PROGRES
      if (mlVideoDuration > 0) {
         // Example: slider width 600, position 30000 and duration 120000 give fPos 150.
         float fPos = muoRectSlider.width() * (mlVideoPos / (float)mlVideoDuration);
         oPaint.setColor(Color.GRAY);
         RectF oRectPos = new RectF(muoRectSlider);
         // The gray band runs from the playhead to the right edge, covering the part not yet
         // played.
         oRectPos.left += fPos;
         oCanvas.drawRect(oRectPos,oPaint);
      }

      // MOTION
      if (muoDocument != null) {
         oPaint.setColor(Color.RED);
         oPaint.setStyle(Paint.Style.FILL);
         oPaint.setStrokeWidth(1);
         // The video name's length is also the length of the timestamp prefix taken from each
         // motion line.
         int iFileVideoLen = msVideo.length();
         NodeList oLineArray = muoDocument.getElementsByTagName("line");
         // Dots become colons so that the name parses with the yyyy-MM-dd HH:mm:ss pattern below.
         String sVideo = msVideo.replace(".",":");
         Date oVideo = null;

         DateFormat oFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         try {
            // On failure oVideo stays null, the second loop adds no points, and the path only
            // traces the bottom edge, so no area is filled.
            oVideo = oFormatter.parse(sVideo);
         } catch (ParseException ex) {
            ex.printStackTrace();
         }

         Path path = new Path();

         path.moveTo(muoRectSlider.left, muoRectSlider.bottom);

         // MAX VALUE IN MOTION DATA
         float fMaxValue = 0;
         // The first pass finds the largest value for vertical scaling; lines that are too short
         // or not numeric from character 20 are skipped.
         for (int i=0; i<oLineArray.getLength(); i++) {
            Element oXmlElementLine = (Element) oLineArray.item(i);
            float fValue = 0;
            try {
               fValue = Float.parseFloat(oXmlElementLine.getTextContent().substring(20));
            } catch (NumberFormatException | IndexOutOfBoundsException ex) {
               continue;
            }
            if (fValue > fMaxValue) fMaxValue = fValue;
         }
         // Falls back to 100 when no positive value was found, which also keeps the division below
         // away from zero.
         if (!(fMaxValue > 0)) fMaxValue = 100;

         for (int i=0; i<oLineArray.getLength(); i++) {
            if (oVideo != null) {
               Element oXmlElementLine = (Element) oLineArray.item(i);
               String sData = oXmlElementLine.getTextContent();
               if (sData.length() >= iFileVideoLen) {
                  // Only lines whose prefix sorts after the video name, by plain string
                  // comparison, are plotted.
                  if (sData.substring(0,iFileVideoLen).compareTo(sVideo) > 0) {
                     Date oData = null;
                     try {
                        oData = oFormatter.parse(sData.substring(0,iFileVideoLen));
                     } catch (ParseException ex) {
                        ex.printStackTrace();
                        break;
                     }
                     // Offset of this line from the start of the video, in ms.
                     long lTime = Math.abs(oData.getTime() - oVideo.getTime());
                     // Stops at the first line past the video's end, so the plot relies on lines
                     // ascending in time.
                     if(lTime > mlVideoDuration) break;
                     // Example: offset 60000 of duration 120000 on a slider starting at 48 and 600
                     // wide gives x = 348.
                     float fPos = muoRectSlider.left + muoRectSlider.width() * (lTime / (float)mlVideoDuration);
                     float fValue = 0;
                     try {
                        // Unlike the first pass, a bad value here ends the whole graph rather than
                        // skipping the line.
                        fValue = Float.parseFloat(sData.substring(20));
                     } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                        break;
                     }
                     // y is scaled so fMaxValue reaches the slider top and 0 its bottom; value 25
                     // of 100 on height 48 lands 36 below the top.
                     path.lineTo(fPos, muoRectSlider.top + muoRectSlider.height() * (1 - (fValue / fMaxValue)));
                  }
               }
            }
         }
         // Closing the path to the bottom-right and back to the start makes a filled area under
         // the curve.
         path.lineTo(muoRectSlider.right, muoRectSlider.bottom);
         path.lineTo(muoRectSlider.left, muoRectSlider.bottom);
         oCanvas.drawPath(path,oPaint);
      }

      // TIME TEXT
      String sTimeMax = String.format("%02d", (mlVideoDuration / (1000 * 60)));
      String sTimeMaxSec = String.format("%02d",(mlVideoDuration % (1000 * 60)) / 1000);
      // Example: duration 125000 and position 61000 give "01:01/02:05".
      String sTime = String.format("%02d", (mlVideoPos / (1000 * 60))) + ":" + String.format("%02d",(mlVideoPos % (1000 * 60)) /1000) + "/" + sTimeMax + ":" + sTimeMaxSec;

      oPaint.setColor(Color.BLACK);
      oPaint.setStyle(Paint.Style.FILL);
      oPaint.setStrokeWidth(1);
      int iTextSize = 48;
      oPaint.setTextSize(iTextSize);
      oPaint.setTypeface(Typeface.DEFAULT);
      // Places the 48-pixel text roughly centred; height 96 gives iDistY 24 and a baseline at
      // bottom minus 24.
      int iDistY = (int)((muoRectSlider.height() - iTextSize) / 2);
      oCanvas.drawText(sTime, muoRectSlider.left, muoRectSlider.bottom - iDistY, oPaint);
      unlockCanvasAndPost(oCanvas);
   }

//-----------------------------------------------------------------------------
   protected boolean onMouse(MotionEvent oEvent) {
//-----------------------------------------------------------------------------
      if (oEvent.getAction() == MotionEvent.ACTION_DOWN) {
         // Null before the first full draw, so early taps on the button are ignored.
         if (muoRectButton != null) {
            if (muoRectButton.contains(oEvent.getX(),oEvent.getY())) {
               if (muoVideoView != null) {
                  if (muoVideoView.isPlaying()) muoVideoView.pause();
                  else muoVideoView.start();
               }
               // Redraws at once so the icon swaps without waiting for the animator.
               draw();
            }
         }

         if (muoRectSlider != null) {
            if (muoRectSlider.contains(oEvent.getX(),oEvent.getY())) {
               // false only moves the shown position; the player is not sought until release.
               setPos(oEvent.getX(),false);
               mbDragging = true;
               draw();
            }
         }
      }

      if (oEvent.getAction() == MotionEvent.ACTION_MOVE) {
         if (mbDragging) {
            setPos(oEvent.getX(),false);
            draw();
         }
      }

      // A cancelled gesture ends the drag without seeking, and the animator later replaces
      // mlVideoPos with the player's position.
      if (oEvent.getAction() == MotionEvent.ACTION_CANCEL) mbDragging = false;

      if (oEvent.getAction() == MotionEvent.ACTION_UP) {
         if (mbDragging) {
            // Seeks only on release, so one seek is issued per drag.
            setPos(oEvent.getX(),true);
            draw();
            mbDragging = false;
         }
      }
      // Always reports the event as handled.
      return true;
   }

//-----------------------------------------------------------------------------
   private void setPos(float fX, boolean bSet) {
//-----------------------------------------------------------------------------
      if (muoRectSlider != null) {
         // Maps x onto the duration; slider left 96, width 500, x 346 and duration 120000 give
         // 60000.
         mlVideoPos = (long)(((fX - muoRectSlider.left) / muoRectSlider.width()) * mlVideoDuration);
         // Clamping handles drags that move past either end of the slider.
         if (mlVideoPos < 0) mlVideoPos = 0;
         if (mlVideoPos > mlVideoDuration) mlVideoPos = mlVideoDuration;
         // seekTo takes an int, so the ms position is cast down.
         if (bSet && muoVideoView != null) muoVideoView.seekTo((int)mlVideoPos);
      }
   }

   //-----------------------------------------------------------------------------
   @Override public void onXHRClose(byte[] abData, int iLen) {
      //-----------------------------------------------------------------------------
      if (new String(abData, 0, iLen).equals("auth")) {
         // The reply is still stored and parsed after this call.
         muoMainActivity.suicide();
      }
      msMotionXML = new String(abData, 0, iLen);
      try {
         DocumentBuilderFactory oDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
         ByteArrayInputStream oStream = new ByteArrayInputStream(msMotionXML.getBytes("UTF-8"));
         DocumentBuilder oDocumentBuilder = oDocumentBuilderFactory.newDocumentBuilder();
         // On a parse failure muoDocument keeps its previous value and no redraw happens.
         muoDocument = oDocumentBuilder.parse(oStream);
      } catch (Exception ex) {
         return;
      }
      // Redraws so the motion graph appears once the data arrives.
      draw();
   }

   //-----------------------------------------------------------------------------
   @Override public void onXHRData(byte[] abData, int iOffset, int iLen) {
      //-----------------------------------------------------------------------------
   }

   //-----------------------------------------------------------------------------
   @Override public void onXHRError() {
      //-----------------------------------------------------------------------------
   }

   //-----------------------------------------------------------------------------
   @Override public void onSurfaceTextureAvailable(SurfaceTexture oTexture, int iWidth, int iHeight) {
      //-----------------------------------------------------------------------------
      super.onSurfaceTextureAvailable(oTexture, iWidth, iHeight);
      // Redraws once the surface exists, since earlier draws received a null canvas.
      draw();
   }


//-----------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
