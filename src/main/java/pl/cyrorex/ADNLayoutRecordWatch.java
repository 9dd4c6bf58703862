/*
 * Plays a recorded video from getVideo.php in a VideoView, with a control strip 100 px high along
 * the bottom. The first layout creates both views, builds the stream URL, and starts playback. The
 * URL carries the session ID if one exists, or else the URL-encoded user and password. Each later
 * layout places the controls and fits a centred 16:9 video area into the space above them.
 */
package pl.cyrorex;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Element;

public class ADNLayoutRecordWatch extends ADNLayout
{
    private VideoView muoVideoView=null;
    private ADNViewVideoControl muoMediaController=null;

    ADNLayoutRecordWatch(Context context,Element domElement,ADNNetworkMonitor nm)
    {
        super(context,domElement,nm);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // A null video view marks the first layout pass, so creation and playback happen once.
        if(muoVideoView==null)
        {
            //create and initialize subcontrols
            muoVideoView=new VideoView(muoContext);
            muoMediaController=new ADNViewVideoControl(muoContext,this,muoElement,muoNetworkMonitor,muoVideoView);

            addView(muoVideoView);
            addView(muoMediaController);

            String sCamera=muoElement.getAttribute("camera");
            String sVideo=muoElement.getAttribute("video");
            String sURL="";

            try
            {

                // An empty sid means there is no session, so the credentials go in the query
                // instead.
                if(muoNetworkMonitor.msSid.isEmpty())
                {
                    sURL = muoNetworkMonitor.getPrefix()+"app/getVideo.php?camera=" + sCamera + "&video=" + URLEncoder.encode(sVideo, "UTF-8")
                            + "&user=" + URLEncoder.encode(muoNetworkMonitor.msUser, "UTF-8") + "&password=" + URLEncoder.encode(muoNetworkMonitor.msPassword, "UTF-8");
                }
                else
                {
                    sURL = muoNetworkMonitor.getPrefix()+"app/getVideo.php?camera=" + sCamera + "&video=" + URLEncoder.encode(sVideo, "UTF-8")
                            + "&sid=" + URLEncoder.encode(muoNetworkMonitor.msSid, "UTF-8");
                }
            }
            catch(UnsupportedEncodingException ube)
            {

            }

            // The URL stays empty only if encoding threw; then nothing is played.
            if(!sURL.isEmpty())
            {
                Log.d("aidondebug","video camera:"+sCamera+" video:"+sVideo);
                Uri uri = Uri.parse(sURL);
                muoVideoView.setVideoURI(uri);
                muoVideoView.start();
            }
        }

        r-=l; b-=t; l=0; t=0; // children take this layout's own coordinates
        muoMediaController.layout(l,b-100,r,b);
        muoMediaController.draw();

        float fWidth=r-l;
        float fHeight=b-100-t;

        // fit a 16:9 video into the area above the controls
        float fVideoHeight=fWidth/1.7777778f;
        float fVideoWidth;

        // Example: the area is 1000 by 400. The 16:9 height is 1000/1.7778=562.5, which is more
        // than 400, so the width becomes 400*1.7778≈711 and the height 400.
        if(fVideoHeight>fHeight)
        {
            fVideoWidth=fHeight*1.7777778f;
            fVideoHeight=fHeight;

        }
        else
        {
            fVideoWidth=fWidth;
        }

        // The left offset centres the width, here (1000-711)/2≈144, and the top offset centres the
        // height.
        l=l+(int)((fWidth-fVideoWidth)/2);
        t=t+(int)((fHeight-fVideoHeight)/2);
        r=(int)(l+fVideoWidth);
        b=(int)(t+fVideoHeight);

        muoVideoView.layout(l,t,r,b);

    }

}
