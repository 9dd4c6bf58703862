/*
 * Hosts one recordings list that fills the layout and turns a chosen recording into a panel
 * request. onClick builds a getPanel.php URL from the screen ID read at layout and the URL-encoded
 * video name, vibrates, and opens that window.
 */
package pl.cyrorex;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Element;

public class ADNLayoutRecordBrowse extends ADNLayout
{
    /**
     * Declared as ADNViewStatListList; the constructor stores an ADNViewRecordBrowse in it.
     */
    ADNViewStatListList muoViewList=null;

    ADNLayoutRecordBrowse(Context context,Element domElement,ADNNetworkMonitor nm)
    {
        super(context,domElement,nm);
        muoViewList=new ADNViewRecordBrowse(muoContext, this, muoElement, muoNetworkMonitor);
        addView(muoViewList);
    }

    public void onClick(String sVideo)
    {
        try
        {
            // The video name is form-encoded, so "cam 1.mp4" becomes "cam+1.mp4". If encoding
            // throws, no window opens.
            String screenURL="app/getPanel.php?screen="+msScreenID+"&video="+ URLEncoder.encode(sVideo,"UTF-8");
            muoMainActivity.vibrateOnPress();
            muoMainActivity.openWindow(screenURL);
        }
        catch(UnsupportedEncodingException usee)
        {

        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed,l,t,r,b);
        // The screen ID is refreshed on every layout pass.
        msScreenID=muoElement.getAttribute("screen");
        muoViewList.layout((int)muoPosition.left,(int)(muoPosition.top),(int)(muoPosition.right),(int)(muoPosition.bottom));
        muoViewList.draw();
    }

}
