/*
 * Shows a progress bar while it downloads a layout document from msUrl, then hands the parsed
 * "root" element to the main activity's openWindow. The constructor starts the first download. A
 * network error or a null parse result starts the download again after a 3 s pause. A reply of
 * exactly "auth" calls suicide on the activity. Once release has run, both callbacks return at
 * once, so no new download or window starts.
 */
package pl.cyrorex;

import android.content.Context;
import android.widget.ProgressBar;

import org.w3c.dom.Element;

public class ADNLayoutLoading extends ADNLayout implements ADNXhrCallback
{
    
    ProgressBar muoPB =null;
    ADNXhr muoXHR=null;
    String msUrl="";

    public ADNLayoutLoading(Context context, String url,ADNNetworkMonitor nm)
    {
        super(context,null,nm);
        msUrl=url;
        // The first attempt starts without a pause; only the retries sleep.
        beginDownload(false);
    }

    private void beginDownload(boolean sleep)
    {
        if(sleep)
        {
            //avoid busy loop on server error: make 3 s pause
            try
            {
                Thread.sleep(3000);
            }
            catch(InterruptedException ie)
            {

            }
        }
        muoXHR=new ADNXhr();
        muoXHR.download(muoNetworkMonitor,msUrl,this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed,left,top,right,bottom);
        // The previous bar is released before a new one is taken, so each layout pass holds a
        // single bar.
        if(muoPB!=null)
        {
            releaseProgressBar(muoPB);
        }
        muoPB=getProgressBar();
        // The bar fills the layout in its own coordinates, for example 0,0 to 480,800 when
        // right-left is 480 and bottom-top is 800.
        muoPB.layout(0,0,right-left,bottom-top);

    }

    @Override
    public void onXHRError()
    {
        if(mbReleased)
        {
            return;
        }
        beginDownload(true);
    }

    public void release()
    {
        super.release();
        if(muoXHR!=null)
        {
            // Cancelling the pending request, together with the mbReleased checks, stops the retry
            // loop.
            muoXHR.cancel(true);
            muoXHR=null;
        }
    }

    @Override
    public void onXHRClose(byte[] dataBuffer,int bufferLength)
    {
        if(mbReleased)
        {
            return;
        }

        String xmlString=new String(dataBuffer,0,bufferLength);
        if(xmlString.equals("auth"))
        {
            muoMainActivity.suicide();
        }

        Element rootElement=ADNXmlParser.parse(dataBuffer,bufferLength,"root");
        if(rootElement==null)
        {
            //XML fetch error, try again
            beginDownload(true);
            return;
        }

        muoMainActivity.openWindow(rootElement);
    }

    @Override
    public void onXHRData(byte[] dataBuffer,int offset,int bufferLength)
    {

    }
}
