/*
 * Shows a log list with two toggle buttons along the bottom, "only warnings" and "auto refresh",
 * and polls the server for the list while auto refresh is on. A Timer ticks every second from
 * construction. onTimer starts a getPanel.php request for the screen ID that onLayout reads, and
 * mbRefreshing keeps it to one request at a time. If more than 4 s pass since the last finished
 * update, onTimer shows a refresh indicator. Both XHR callbacks reset the timestamp and flags, so
 * a later tick can poll again; a successful reply also passes its "root" element to the list.
 */
package pl.cyrorex;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ADNLayoutLog extends ADNLayout implements ADNXhrCallback
{
    ADNViewLogButton muoViewButtonWarn=null;
    ADNViewLogButton muoViewButtonRefresh=null;
    ADNViewLogList muoViewList=null;

    private TimerTask muoTimerTask=null;
    private Timer muoTimer=null;

    /**
     * This is set at construction, so the first request waits until a tick more than 1 s later,
     * normally the one near 2 s.
     */
    long mlTimeLastUpdate=System.currentTimeMillis();
    /**
     * mbRefreshing is true while a request is out. mbRefreshingIcon makes sure showRefreshPB is
     * called only once per request.
     */
    boolean mbRefreshing=false;
    boolean mbRefreshingIcon=false;

    ADNXhr muoXHR=null;

    long mlTestUpdateTime;

    ADNLayoutLog(Context context,Element domElement,ADNNetworkMonitor nm)
    {
        super(context,domElement,nm);

        muoViewButtonWarn=new ADNViewLogButton(muoContext, this, null, muoNetworkMonitor);
        muoViewButtonWarn.msLabel="tylko ostrzeżenia";
        muoViewButtonRefresh=new ADNViewLogButton(muoContext,this,null,muoNetworkMonitor);
        muoViewButtonRefresh.msLabel="auto odświeżanie";
        muoViewButtonRefresh.mbChecked=true;

        muoViewList=new ADNViewLogList(muoContext,this,muoElement,muoNetworkMonitor);

        addView(muoViewButtonWarn);
        addView(muoViewButtonRefresh);
        addView(muoViewList);

        muoTimerTask=new TimerTask()
        {
            @Override
            public void run()
            {
                onTimer();
            }
        };

        muoTimer=new Timer();
        // TimerTask runs on the Timer's own thread: the first tick comes at once, then one every
        // 1000 ms.
        muoTimer.schedule(muoTimerTask,0,1000);

    }
    protected void onTimer()
    {
        if(System.currentTimeMillis()-mlTimeLastUpdate>1000)
        {
            // msScreenID stays empty until onLayout sets it, so no request goes out before the
            // first layout, while auto refresh is unchecked, or while the activity is paused.
            if(!msScreenID.isEmpty() && muoViewButtonRefresh.mbChecked)
            {
                if(!mbRefreshing && !muoMainActivity.isPaused())
                {
                    mbRefreshing=true;
                    if(muoXHR!=null)
                    {
                        muoXHR.cancel(true);
                        muoXHR=null;
                    }
                    muoXHR=new ADNXhr();
                    muoXHR.download(muoNetworkMonitor,"app/getPanel.php?screen="+msScreenID,this);
                }
            }
        }

        if(System.currentTimeMillis()-mlTimeLastUpdate>4000)
        {
            // For example, if the last update finished at 0 ms and a request is still out, the
            // icon appears at the first tick after 4000 ms.
            if(mbRefreshing && !mbRefreshingIcon)
            {
                mbRefreshingIcon=true;
                showRefreshPB();
            }
        }
    }

    public void release()
    {
        super.release();
        // Stopping the timer ends the polling, and cancelling stops any request still in flight.
        muoTimer.cancel();
        if(muoXHR!=null)
            muoXHR.cancel(true);
    }

    public void onButtonClicked()
    {
        muoViewList.mbOnlyWarnings=muoViewButtonWarn.mbChecked;
        // The offset goes back to 0 so the newly filtered list is shown from its start.
        muoViewList.mfOffset=0;
        muoViewList.draw();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed,l,t,r,b);

        Log.d("aidondebug","ADNLayoutLog:onLayout:"+changed+","+l+","+t+","+r+","+b);
        msScreenID=muoElement.getAttribute("screen");

        // The two buttons split a bottom row of height rescale(1) into halves, and the list takes
        // the rest. With width 800, the buttons span 0-400 and 400-800 from muoPosition.left.
        float w2=muoPosition.width()/2;
        float h1=(float)rescale(1);
        muoViewButtonWarn.layout((int)(muoPosition.left+0*w2),(int)(muoPosition.bottom-h1),(int)(muoPosition.left+w2),(int)(muoPosition.bottom));
        muoViewButtonRefresh.layout((int)(muoPosition.left+w2),(int)(muoPosition.bottom-h1),(int)(muoPosition.left+w2*2),(int)(muoPosition.bottom));
        muoViewList.layout((int)muoPosition.left,(int)(muoPosition.top),(int)(muoPosition.right),(int)(muoPosition.bottom-h1));

        muoViewButtonWarn.draw();
        muoViewButtonRefresh.draw();
        muoViewList.draw();

    }

    @Override
    public void onXHRError()
    {
        // Resetting the state here lets the next tick more than 1 s from now try again.
        mlTimeLastUpdate=System.currentTimeMillis();
        mbRefreshing=false;
        mbRefreshingIcon=false;
        hideRefreshPB();
    }

    @Override
    public void onXHRClose(byte[] dataBuffer,int bufferLength)
    {

        String xmlString=new String(dataBuffer,0,bufferLength);
        if(xmlString.equals("auth"))
        {
            muoMainActivity.suicide();
        }


        DocumentBuilderFactory documentBuilderFactory=null;
        DocumentBuilder documentBuilder=null;
        Document document=null;
        try
        {
            documentBuilderFactory=DocumentBuilderFactory.newInstance();
            InputStream inputStream=new ByteArrayInputStream(dataBuffer,0,bufferLength);
            documentBuilder=documentBuilderFactory.newDocumentBuilder();
            document=documentBuilder.parse(inputStream);
        }
        catch (Exception ex)
        {
            // A reply that fails to parse is logged raw and handled like a network error.
            Log.d("aidondebug","xml parse error XML="+new String(dataBuffer,0,bufferLength));
            onXHRError();
            return;
        }

        NodeList nodeList=document.getElementsByTagName("root");
        // Only a document with exactly one "root" element updates the list. Otherwise the list
        // keeps its old rows, but the refresh state is still reset.
        if(nodeList.getLength()==1)
        {
            Element e = (Element) nodeList.item(0);
            muoViewList.update(e);
        }
        mlTimeLastUpdate=System.currentTimeMillis();
        mbRefreshing=false;
        mbRefreshingIcon=false;
        hideRefreshPB();
    }

    @Override
    public void onXHRData(byte[] dataBuffer,int offset,int bufferLength)
    {

    }
}
