/*
 * Base view group for the app's screens. It keeps the XML element, the hosting MainActivity and
 * the network monitor it is given, and on each layout pass it derives a pixels-per-unit scale from
 * its own size. It paints the activity's background bitmap stretched to its width, and it shows or
 * hides a small progress bar by posting the view changes to the main looper, so callers on other
 * threads can ask for it. Subclasses call super.onLayout before placing children so muoPosition
 * and mfScale are current, and release() marks the layout so late callbacks
 * (ADNLayoutButtons.onXHRClose) can stop.
 */
package pl.cyrorex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.w3c.dom.Element;

public class ADNLayout extends ViewGroup
{
  protected Context muoContext=null;
  protected MainActivity muoMainActivity=null;
  protected Element muoElement=null;
  protected RectF muoPosition=null;
  protected ADNNetworkMonitor muoNetworkMonitor=null;
  
  public String msScreenID="";//for button panel, empty for others
  
  public ProgressBar muoPBRefresh=null;

  protected boolean mbReleased=false;
  double mfScale=0.0;//pixels per unit
  double mdBGScaleX;
  double mdBGScaleY;
  
  public ADNLayout(Context poContext, Element poElement, ADNNetworkMonitor poNetworkMonitor)
  {
    super(poContext);

    // The cast requires the Context to be a MainActivity; any other Context throws
    // ClassCastException here.
    muoMainActivity=(MainActivity)poContext;
    muoElement=poElement;
    muoContext=poContext;
    muoNetworkMonitor=poNetworkMonitor;
    setBackgroundColor(0xFF000000);
  }

  protected void showRefreshPB()
  {
    // Returns at once when a bar is already shown; otherwise creation and addView run on the main
    // looper, as view changes must, so this may be called from a timer thread.
    if (muoPBRefresh!=null)
      return;
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
          @Override
          public void run()
          {
              muoPBRefresh = getProgressBar();
              // The layout's own onLayout never places children, so this explicit 64x64 pixel box
              // at the top-left corner is what gives the bar a size.
              muoPBRefresh.layout(0, 0, 64, 64);
          }
      });
  }

  protected void hideRefreshPB()
  {
      // Checked on the main looper, after a show posted before this hide has run
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
          @Override
          public void run()
          {
              // Null when no bar is shown or it was already removed, so a hide without a show does
              // nothing.
              if (muoPBRefresh==null)
                return;
              releaseProgressBar(muoPBRefresh);
              muoPBRefresh=null;
          }
      });
  }

  /**
   * Converts layout units to pixels; it returns 0 until the first onLayout has set mfScale.
   */
  public double rescale(double pf)
  {
    return pf*mfScale;
  }

  @Override protected void onLayout(boolean pbChanged, int piLeft, int piTop, int piRight, int piBottom)
  {
    //calculate scale; children are placed in this layout's own coordinates
    muoPosition=new RectF(0, 0, piRight-piLeft, piBottom-piTop);
    // Landscape spans 12 units across the width, otherwise 6; for example 1200x800 and 600x1000
    // both give 100 pixels per unit.
    if (muoPosition.width()>muoPosition.height())
      mfScale=muoPosition.width()/12.0F;
    else
      mfScale=muoPosition.width()/6.0F;
  }

protected void releaseProgressBar(ProgressBar pob)
{
  removeView(pob);
}

  protected ProgressBar getProgressBar()
  {
      ProgressBar ret=new ProgressBar(muoContext);
      addView(ret);
      return ret;
  }

  /**
   * Maps src, given in the pixel space of the width-scaled background, back onto bitmap
   * coordinates and draws that part into a rectangle of src's size at the canvas origin.
   */
  void drawBackground(Rect src, Canvas canvas)
  {
    if (muoMainActivity.muob_background!=null)
    {
      Rect in;
      if (this.getWidth()<getHeight())//portrait: use left half of the bitmap
      {
        in=new Rect(0, 0,
            muoMainActivity.muob_background.getWidth()/2, muoMainActivity.muob_background.getHeight());
      }
      else
        in=new Rect(0, 0,
            muoMainActivity.muob_background.getWidth(), muoMainActivity.muob_background.getHeight());

      Rect scaled=new Rect(in);
      // The bitmap is only ever scaled up, keeping its aspect ratio, when it is narrower than the
      // view; it is never shrunk.
      if (scaled.width()<getWidth())
      {
        float pxScale=(float) getWidth()/scaled.width();
        scaled.bottom=(int) (scaled.bottom*pxScale);
        scaled.right=(int) (scaled.right*pxScale);
      }

      Rect out=new Rect(0, 0, src.width(), src.height());
      // For example, with a 500-pixel-wide source and a 1000-pixel-wide view, scaled is 1000 wide,
      // sx is 2, and a src left edge of 200 reads bitmap column 100.
      double sx=(double)scaled.width()/(double)in.width();
      double sy=(double)scaled.height()/(double)in.height();
      Rect src2=new Rect(src);
      src2.left=(int) (src2.left/sx);
      src2.right=(int) (src2.right/sx);
      src2.top=(int) (src2.top/sy);
      src2.bottom=(int) (src2.bottom/sy);
      canvas.drawBitmap(muoMainActivity.muob_background, src2, out, null);
    }
  }
  public void onDraw(Canvas poCanvas)
  {
    super.onDraw(poCanvas);

    if (muoMainActivity.muob_background!=null)
    {
      Rect in;
      if (this.getWidth()<getHeight())//portrait: use left half of the bitmap
      {
        in=new Rect(0, 0,
            muoMainActivity.muob_background.getWidth()/2, muoMainActivity.muob_background.getHeight());
      }
      else
        in=new Rect(0, 0,
            muoMainActivity.muob_background.getWidth(), muoMainActivity.muob_background.getHeight());

      // Out starts equal to the source and is stretched to the view width when narrower; for
      // example a 540x960 source in a 1080-wide view gives pxScale 2 and a 1080x1920 target drawn
      // at the origin, with the part past the view clipped.
      Rect out=new Rect(in);
      if (out.width()<getWidth())
      {
        float pxScale=(float) getWidth()/out.width();
        out.bottom=(int) (out.bottom*pxScale);
        out.right=(int) (out.right*pxScale);
      }
      poCanvas.drawBitmap(muoMainActivity.muob_background, in, out, null);
    }
  }

  /**
   * Only sets the flag; subclasses override this to free their own resources and then call it.
   */
  public void release()
  {
    mbReleased=true;
  }

}
