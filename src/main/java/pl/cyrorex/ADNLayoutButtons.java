/*
 * Panel screen built from the row and col elements of its XML element. Each col becomes an
 * ADNViewVideo when it has a camera_id attribute, else an ADNViewButton, and the panel is laid out
 * as a video wall only when every col is a camera. A Timer ticks every 100 ms and, when more than
 * a second has passed since the last reply, no request is pending, the screen id is set and the
 * activity is not paused, downloads app/getPanel.php for that screen; each col of the reply goes,
 * in order, to the block at the same index. Touches reach the blocks under the finger and also
 * scroll vertically through mfOffset, while a TimeAnimator carries on a fling after the finger
 * lifts.
 */
package pl.cyrorex;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ADNLayoutButtons extends ADNLayout implements ADNXhrCallback
{
  /**
   * Scroll distance in pixels; reallocate shifts non-wall blocks up by it, and onFrame and onMouse
   * keep it between 0 and mfLogHeight-mfScreenHeight.
   */
  public float mfOffset=0;//in pixels
  /**
   * Fling speed in pixels per millisecond, set on ACTION_UP and reset to 0 when the fling stops or
   * hits an edge.
   */
  public float mfOffsetChangeOnAnimation=0;//in pixels

  TimeAnimator muoTimeAnimator=null;

  /**
   * Time of the swipe start or of the last animation frame; onFrame measures the elapsed time
   * since it.
   */
  private long mlSwipeTime=0;
  private boolean mbSwipe=false;
  private float mfSwipeStart=0;
  private float mfSwipeOffset=0;

  /**
   * Set by reallocate to the lowest block bottom in unscrolled coordinates, and never below the
   * view height.
   */
  private float mfLogHeight=0;//logical size - scrollable
  private float mfScreenHeight=0;//physical size - fixed

  private TimerTask muoTimerTask=null;
  private Timer muoTimer=null;
  long mlTestUpdateTime;//test
  /**
   * Time the last reply or error arrived; it drives both the 1 s refresh and the 4 s spinner
   * thresholds.
   */
  long mlTimeLastUpdate=System.currentTimeMillis();
  /**
   * True while a getPanel request is outstanding, which stops onTimer from starting another.
   */
  boolean mbRefreshing=false;
  /**
   * Set once the spinner is requested, so onTimer does not post a new show on every tick.
   */
  boolean mbRefreshingIcon=false;
  /**
   * Set in the first onLayout; it stays true only if every col had a camera_id.
   */
  boolean mbVideoWall=false;


  ADNXhr muoXHR=null;
  private boolean mbCreated=false;

  /**
   * Blocks in XML order; the index is how updateWindow matches them to cols in server replies.
   */
  private  ArrayList<ADNView> mauoBlocks=new ArrayList<>();

  ADNLayoutButtons(Context poContext, Element poElement, ADNNetworkMonitor poNetworkMonitor)
  {
    super(poContext, poElement, poNetworkMonitor);

    muoTimerTask=new TimerTask()
    {
      @Override public void run()
      {
        onTimer();
      }
    };
    muoTimer=new Timer();
    // onTimer runs on the Timer's own background thread, starting immediately.
    muoTimer.schedule(muoTimerTask, 0, 100);

    setOnTouchListener(new OnTouchListener()
    {
      @Override public boolean onTouch(View poArg0, MotionEvent event)
      {
        return onMouse(event);
      }
    });
  }

  //called from TimeAnimator.onTimeUpdate()
  private void onFrame(TimeAnimator poAnim, long plElapsedMs, long plFrameMs)
  {
    // While the finger is down, onMouse alone moves the offset.
    if (mbSwipe)
       return;

    float old_offset=mfOffset;
    // Distance moved is elapsed milliseconds times speed; for example 20 ms at 1.5 px/ms moves 30
    // pixels.
    float dt=(System.currentTimeMillis()-mlSwipeTime)*mfOffsetChangeOnAnimation;
    mlSwipeTime=System.currentTimeMillis();

    mfOffset+=dt;
    // Hitting either edge clamps the offset and ends the fling.
    if (mfOffset+mfScreenHeight>mfLogHeight)
    {
      mfOffset=mfLogHeight-mfScreenHeight;
      mfOffsetChangeOnAnimation=0;
    }
    if (mfOffset<0)
    {
      mfOffset=0;
      mfOffsetChangeOnAnimation=0;
    }
    // The views are laid out again only when the offset actually changed, so frames with no motion
    // cost nothing.
    if (old_offset!=mfOffset)
      reallocate();
  }

  //for animation
  //for reorganise layout
  private void reallocate()
  {
    // A video wall ignores mfOffset and fits every block on the screen.
    if (mbVideoWall)
    {
      int x=0;
      int y=0;

      int width=getWidth();
      int height=getHeight();
      mfLogHeight=getHeight();
      mfScreenHeight=getHeight();

      // Calculate the size of any child views
      int iLevel=1;//1, 2, 4, 8, 16, 32... -> 1/1,  1/2,   1/4,   1/8, 1/16, 1/32...
      // Halves the larger cell side until there are at least as many cells as blocks; for example
      // a 1000x600 view with 3 blocks goes to width 500, then height 300, giving four 500x300
      // cells.
      while (iLevel<mauoBlocks.size())
      {
        iLevel*=2;
        if (height>width)
          height/=2;
        else
          width/=2;
      }

      for (int i=0;i<mauoBlocks.size();i++)
      {
        // This cast holds because mbVideoWall is true only when every block was created as an
        // ADNViewVideo.
        ADNViewVideo view=(ADNViewVideo)mauoBlocks.get(i);

        //this is a list of blocks, for every block check if we have room
        if ((x!=0) && (x+width>getWidth()))
        {
          x=0;
          y+=height;
        }
        view.layout(x, y, x+width, y+height);
        // Only blocks that vertically overlap the visible area are drawn.
        if (y+height>0)
        {
          if (y<mfScreenHeight)
          {
            view.draw();
          }
        }
        x+=width;
      }
    }
    else
    {
      mfLogHeight=getHeight();
      mfScreenHeight=getHeight();

      // Flow layout: blocks start above the top by the scroll offset, and row_x/row_y hold where
      // the next wrapped block will start.
      int x=0;
      int y=0-(int)mfOffset;

      int row_x=x;
      int row_y=0;

      for (int i=0;i<mauoBlocks.size();i++)
      {
        ADNView uoView=mauoBlocks.get(i);

        if ((x!=0) && (x+uoView.getDesWidth()>getWidth()))
        {
          x=row_x;
          y=row_y;
          row_x=0;
        }

        if ((x!=0) && (x+uoView.getDesWidth()>getWidth()))
        {
          x=row_x;
          y=row_y;
          row_x=0;
        }

        // A block that ends below row_y makes its bottom the next row start at x 0, while a
        // shorter block moves the start just under itself; for example with width 1000 and blocks
        // 600x200, 400x100, 400x100, the third wraps to (600,100), under the second.
        if (y+uoView.getDesHeight()>row_y)
        {
          row_x=0;
          row_y=y+uoView.getDesHeight();
        }
        else
        if (y+uoView.getDesHeight()<row_y)
         {
           row_y=y+uoView.getDesHeight();
           row_x=x;
         }

        uoView.layout(x, y, x+uoView.getDesWidth(), y+uoView.getDesHeight());
        if (y+uoView.getDesHeight()>0)
        {
          if (y<mfScreenHeight)
          {
            uoView.draw();
          }
        }
        // Adding the offset back gives the bottom in unscrolled coordinates, so the scroll limit
        // reaches the lowest block.
        if (y+uoView.getDesHeight()+mfOffset>mfLogHeight)
          mfLogHeight=y+uoView.getDesHeight()+mfOffset;

        x+=uoView.getDesWidth();
      }
    }
  }

  /**
   * Hits are tested against each block's screen rectangle and passed on in block-local
   * coordinates; every block under the point receives the event, with iCode being the MotionEvent
   * action or 999 for a click.
   */
  void postEventToChildren(float x, float y, int iCode)
  {
    for (int i=0;i<mauoBlocks.size();i++)
    {
      ADNView child=mauoBlocks.get(i);
      RectF oRect=child.muoPositionScreen;
      if (oRect.contains(x, y))
        child.handleMotionEvent(x-oRect.left, y-oRect.top, iCode);
    }
  }

  //called from the touch listener
  boolean onMouse(MotionEvent event)
  {
    // Every event reaches the children first, whatever the swipe handling below does with it.
    postEventToChildren(event.getX(), event.getY(), event.getAction());

    if (event.getAction()==MotionEvent.ACTION_DOWN)
    {
      mbSwipe=true;
      mfSwipeStart=event.getY();
      mfSwipeOffset=mfOffset;
      mlSwipeTime=System.currentTimeMillis();
    }
    if (event.getAction()==MotionEvent.ACTION_UP)
    {
      if (mbSwipe)
      {
        mbSwipe=false;
        float df=mfSwipeStart-event.getY();

        long ms=System.currentTimeMillis()-mlSwipeTime;
        // A click needs no running fling, under 20 pixels of movement and under 2 s of press, and
        // then the children also get code 999 at the release point.
        if ((mfOffsetChangeOnAnimation==0) && (Math.abs(df)<20) && (ms<2000))//treat as click
        {
          postEventToChildren(event.getX(), event.getY(), 999);
        }
        else
        {
          // Speed is averaged over the whole press; for example 300 pixels in 200 ms gives 1.5
          // px/ms, while 80 pixels in 400 ms gives 0.2, which is below 0.5 and so starts no fling.
          mfOffsetChangeOnAnimation=df/ms;

          if (Math.abs(mfOffsetChangeOnAnimation)<0.5)//slow animation
            mfOffsetChangeOnAnimation=0;//stop it

          // Reset so the first fling frame measures from the release.
          mlSwipeTime=System.currentTimeMillis();
          Log.d("aidondebug","endswipe offset:"+mfOffset);
        }
      }
    }
    if (event.getAction()==MotionEvent.ACTION_MOVE)
    {
      if (mbSwipe)
      {
        float old_offset=mfOffset;
        // Moving the finger up raises the offset, clamped to the bottom only once reallocate has
        // set both heights; moving down lowers it, clamped at 0.
        if (mfSwipeStart>event.getY())
        {
          float df=mfSwipeStart-event.getY();

          mfOffset=mfSwipeOffset+df;

          if ((mfLogHeight>0) && (mfScreenHeight>0))
          {
            if (mfOffset+mfScreenHeight>mfLogHeight)
            {
              mfOffset=mfLogHeight-mfScreenHeight;
              if (mfOffset<0) mfOffset=0;
            }
          }
        }
        else
        if (mfSwipeStart<event.getY())
        {
          float df=event.getY()-mfSwipeStart;
          mfOffset=mfSwipeOffset-df;
          if (mfOffset<0)
            mfOffset=0;
        }
        if (old_offset!=mfOffset)
           reallocate();
      }
    }
    return true;
  }

  //called every 100 ms, used to refresh screen
  private void onTimer()
  {
    // Requests are spaced at least a second after the last reply or error, and none is sent while
    // the screen id is empty, a request is pending or the activity is paused.
    if ((System.currentTimeMillis()-mlTimeLastUpdate>1000) && (!msScreenID.isEmpty()) && (!mbRefreshing) && (!muoMainActivity.isPaused()))
    {
      mlTestUpdateTime=System.currentTimeMillis();
      mbRefreshing=true;

      if (muoXHR!=null)
      {
        muoXHR.cancel(true);
        muoXHR=null;
      }

      muoXHR=new ADNXhr();
      muoXHR.download(muoNetworkMonitor, "app/getPanel.php?screen="+msScreenID, this);
    }

    // The spinner appears only when a request has been outstanding and 4 s have passed since the
    // last reply.
    if ((System.currentTimeMillis()-mlTimeLastUpdate>4000) && (mbRefreshing) && (mbRefreshingIcon==false))
    {
      mbRefreshingIcon=true;
      showRefreshPB();
    }
  }

  @Override public void release()
  {
    mbReleased=true;
    // The request, timer and animator are stopped first so no new tick or frame starts, then each
    // block is released and dropped from the front of the list.
    if (muoXHR!=null)
    {
      muoXHR.cancel(true);
      muoXHR=null;
    }
    if (muoTimer!=null)
    {
      muoTimer.cancel();
      muoTimer=null;
    }
    if (muoTimeAnimator!=null)
    {
      muoTimeAnimator.cancel();
      muoTimeAnimator=null;
    }
    while (mauoBlocks.size()>0)
    {
      mauoBlocks.get(0).release();
      mauoBlocks.remove(0);
    }
    removeAllViews();

    super.release();
  }


  /**
   * Block creation runs only on the first pass because the size is first known here; every pass
   * ends with reallocate.
   */
  @Override protected void onLayout(boolean pbChanged, int piLeft, int piTop, int piRight, int piBottom)
  {
    super.onLayout(pbChanged, piLeft, piTop, piRight, piBottom);

    //1st time call, because our size is known only here
    if (!mbCreated)
    {
      mbVideoWall=true;

      mbCreated=true;

      mauoBlocks.clear();

      // Per the DOM API, a missing attribute gives an empty string, which keeps onTimer from ever
      // requesting.
      msScreenID=muoElement.getAttribute("screen");

      NodeList oRows=muoElement.getElementsByTagName("row");
      if (oRows.getLength()>0)
      {
        for (int iRowIndex=0;iRowIndex<oRows.getLength();iRowIndex++)
        {
          Element oRow=(Element)oRows.item(iRowIndex);
          NodeList oCols=oRow.getElementsByTagName("col");
          if (oCols.getLength()>0)
          {
            for (int iColIndex=0;iColIndex<oCols.getLength();iColIndex++)
            {
              Element oCol=(Element)oCols.item(iColIndex);

              ADNView uoView;

              // mbVideoWall was set true above, and any col without camera_id clears it.
              if (oCol.getAttribute("camera_id").isEmpty()==false)
              {
                uoView=new ADNViewVideo(muoContext, this, oCol, muoNetworkMonitor);
              }
              else
              {
                uoView=new ADNViewButton(muoContext, this, oCol, muoNetworkMonitor);
                mbVideoWall=false;
              }

              mauoBlocks.add(uoView);

              addView(uoView);
            }
          }
        }
      }



      // The animator runs until release, calling onFrame on every frame.
      muoTimeAnimator=new TimeAnimator();
      muoTimeAnimator.setTimeListener(new TimeAnimator.TimeListener()
      {
        @Override public void onTimeUpdate(TimeAnimator poAnim, long plElapsedMs, long plFrameMs)
        {
          onFrame(poAnim, plElapsedMs, plFrameMs);
        }
      });
      muoTimeAnimator.start();
    }

    reallocate();
  }


  //============================================ from web site

  public void updateWindow(String psScreenContent)
  {
    Document document;
    try
    {
      DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
      // The reply is encoded as UTF-8 bytes for the parser; any parse failure is logged and the
      // blocks stay unchanged.
      ByteArrayInputStream inputStream=new ByteArrayInputStream(psScreenContent.getBytes("UTF-8"));
      DocumentBuilder db=factory.newDocumentBuilder();
      document=db.parse(inputStream);
    }
    catch (Exception e)
    {
      Log.d("aidondebug", "xml parse error XML="+psScreenContent);
      return;
    }

    Element oLayout=null;

    NodeList nodes=document.getElementsByTagName("root");
    // Only a document with exactly one root element is applied.
    if (nodes.getLength()==1)
    {
      oLayout=(Element)nodes.item(0);

      NodeList oRows=oLayout.getElementsByTagName("row");
      if (oRows.getLength()>0)
      {
        int iBlockIndex=0;
        for (int iRowIndex=0;iRowIndex<oRows.getLength();iRowIndex++)
        {
          Element oRow=(Element)oRows.item(iRowIndex);
          NodeList oCols=oRow.getElementsByTagName("col");
          if (oCols.getLength()>0)
          {
            for (int iColIndex=0;iColIndex<oCols.getLength();iColIndex++)
            {
              // Cols are matched to blocks by position across all rows; extra cols are skipped and
              // blocks without a col keep their state.
              if (iBlockIndex<mauoBlocks.size())
              {
                Element oCol=(Element)oCols.item(iColIndex);
                ADNView uoBlock=mauoBlocks.get(iBlockIndex);
                iBlockIndex++;

                uoBlock.update(oCol);
              }

            }
          }
        }
      }
    }
  }
  //============================================ ADNXhrCallback

  public void onXHRError()
  {
    // Errors also record the time, so the next attempt waits another second.
    mlTimeLastUpdate=System.currentTimeMillis();
    mbRefreshing=false;
    muoXHR=null;

    hideRefreshPB();
    mbRefreshingIcon=false;
  }

  public void onXHRData(byte[] poData, int piPos, int piCount)
  {

  }

  public void onXHRClose(byte[] poData, int piCount)
  {
    // The bytes are decoded with the platform default charset.
    String sData=new String(poData, 0, piCount);

    // A body of exactly "auth" calls suicide() on the activity.
    if (sData.equals("auth"))
    {
      muoMainActivity.suicide();
    }

    // After release the blocks are gone, so the reply is not applied.
    if (mbReleased)
      return;
    updateWindow(sData);

    // The time is taken after the update, so the next request waits a second from now.
    mlTimeLastUpdate=System.currentTimeMillis();
    mbRefreshing=false;
    muoXHR=null;

    hideRefreshPB();
    mbRefreshingIcon=false;
  }
}
