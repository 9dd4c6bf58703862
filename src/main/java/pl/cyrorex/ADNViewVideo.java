/*
 * Plays a camera's live video on the view's texture surface by decoding downloaded segments with
 * MediaCodec. Each TimeAnimator frame runs onFrame, which starts an ADNMediaExtractor download
 * when none is pending and takes its extractor and format once it is ready. onFrame then promotes
 * that extractor to current, builds the decoder, feeds at most one sample when its timestamp is
 * due and renders the decoded output. A progress indicator appears after two seconds with no
 * rendered frame. Action 999 can switch a channel, open a screen or open a URL, and layout fits
 * the view to 16:9.
 */
package pl.cyrorex;

import android.animation.TimeAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;

public class ADNViewVideo extends ADNView implements ADNXhrCallback {

    /**
     * Timeout for MediaCodec dequeue calls, in microseconds: 10000 µs is 10 ms.
     */
    final int TIMEOUT_USEC = 10000; // 10ms

    /**
     * Pending channel request. release cancels it, and onXHRError clears it.
     */
    ADNXhr muoXHR = null;

    SurfaceTexture  muoSurfaceTexture = null;
    TimeAnimator    muoTimeAnimator = null;

    MediaCodec.BufferInfo   muoBufferInfo = null;
    ByteBuffer[]            mauoInputBuffers = null;

    /**
     * Set by release; it stops the loop in onFrame.
     */
    boolean                 mbReleased = false;
    MediaCodec              muoMediaCodec = null;
    MediaFormat             muoMediaFormat = null;

    /**
     * Desired size in layout units, converted through the parent's rescale by getDesWidth and
     * getDesHeight.
     */
    double mdDesWidth = 3;
    double mdDesHeight = 2;

    /**
     * Alternates between 0 and 1 on each new download, so successive downloads are named camera id
     * + "_1", then "_0", then "_1", and so on.
     */
    int miTempFileID = 0;

    /**
     * Next holds a prepared extractor waiting its turn, Current is the one being decoded, and the
     * Downloader task produces Next.
     */
    MediaExtractor  muoMediaExtractorNext = null;
    MediaExtractor  muoMediaExtractorCurrent = null;

    ADNMediaExtractor muoMediaExtractorDownloader = null;

    /**
     * Wall-clock time when the current segment's sample at time 0 was seen. Later sample times are
     * measured from it.
     */
    long    mlTimeVideoBegin = 0;
    /**
     * Starting at creation time keeps the progress indicator hidden during the first two seconds.
     */
    long    mlTimeVideoLastRender = System.currentTimeMillis();

    ADNViewVideo (Context oContext, ADNLayout oParent, Element oElement, ADNNetworkMonitor oNetworkMonitor) {

        super(oContext,oParent,oElement, oNetworkMonitor);

    }

	@Override
    boolean handleMotionEvent(float fTouchX, float fTouchY, int iAction) {

        // Only action code 999 triggers anything. Every event is reported as handled.
        if (iAction==999) {

            // DOM getAttribute returns an empty string for a missing attribute. The first
            // non-empty one among channel_set, screen_to_go and url_to_go decides the action.
            if (muoElement.getAttribute("channel_set").isEmpty() == false) {
                muoMainActivity.vibrateOnPress();
                showPB();
                muoXHR = new ADNXhr();
                // The progress indicator shown above stays up until onXHRClose or onXHRError hides
                // it.
                muoXHR.download(muoNetworkMonitor, "app/getPanel.php?screen=" + muoLayoutParent.msScreenID + "&channel=" + muoElement.getAttribute("channel_set"), this);
            }
            else if (muoElement.getAttribute("screen_to_go").isEmpty()==false)
            {
                muoMainActivity.vibrateOnPress();
                muoMainActivity.openWindow("app/getPanel.php?screen=" + muoElement.getAttribute("screen_to_go"));
            }   else if (muoElement.getAttribute("url_to_go").isEmpty()==false) {    // URL to go

                muoMainActivity.vibrateOnPress();
                String sURLToGo = muoElement.getAttribute("url_to_go");
                if (!sURLToGo.startsWith("http://") && !sURLToGo.startsWith("https://"))
                    sURLToGo = "http://" + sURLToGo;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(sURLToGo)); // missing 'http://' will cause crashed
                muoMainActivity.startActivity(i);

            }
            return true;
        }
        return true;
    }

    private void onFrame(TimeAnimator oAnimation, long lTimeSinceStart, long lTimeSinceLastFrame) {

            // The indicator toggles only on a change of state, using the time since the last
            // rendered frame.
            if (System.currentTimeMillis() - mlTimeVideoLastRender > 2000) {
                if (muoPB == null) {
                    showPB();
                }
            } else {
                if (muoPB != null) {
                    hidePB();
                }
            }

            // Steps that only move extractors use continue to re-enter within the same frame.
            // Paths that reach the decoder return after at most one sample. The loop also stops
            // while the activity is paused or the surface is gone.
            while (!mbReleased && muoSurfaceTexture != null && !muoMainActivity.isPaused()) {

                if (muoMediaExtractorNext==null)    // Who will prepare extractor. Decoder or Downloader
                {

                    if (muoMediaExtractorDownloader==null)  // If no downloader
                    {

                        String sURL = "app/getLive.php?camera=" + muoElement.getAttribute("camera_id");

                        String sFileSuffix;

                        if (miTempFileID==0)
                        {
                            miTempFileID = 1;
                            sFileSuffix = "1";
                        }
                        else
                        {
                            miTempFileID = 0;
                            sFileSuffix = "0";
                        }

                        muoMediaExtractorDownloader = new ADNMediaExtractor(
                                sURL, muoContext, muoNetworkMonitor, muoElement.getAttribute("camera_id") + "_" + sFileSuffix
                        );

                        // The thread-pool executor lets the download run alongside other
                        // AsyncTasks instead of queuing behind them.
                        muoMediaExtractorDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        continue;
                    }
                    else                                    // If downloader is in place
                    {
                        if (muoMediaExtractorDownloader.isReady())
                        {
                            muoMediaExtractorNext = muoMediaExtractorDownloader.getMediaExtractor();
                            muoMediaFormat = muoMediaExtractorDownloader.getMediaFormat();

                            // The extractor and format taken above are kept; only the task is
                            // dropped. The next pass with Next empty then starts the following
                            // download while this segment plays.
                            muoMediaExtractorDownloader.cancel(true);
                            muoMediaExtractorDownloader = null;

                            continue;
                        }
                        else
                        {
                            // Downloading still in process
                        }
                    }

                }

                // At this point we should have next extractor to play or current is still playing

                if (muoMediaExtractorCurrent==null && muoMediaExtractorNext!=null)  // If decoder is empty (no playing video)
                {
                    // After promotion Next is empty again, so the continue starts prefetching the
                    // segment after this one in the same frame.
                    muoMediaExtractorCurrent = muoMediaExtractorNext;
                    muoMediaExtractorNext = null;

                    continue;
                }

                if (muoMediaExtractorCurrent==null)
                {
                    // No current, no next. We have nothing to play
                    return;
                }

                // At this point we should have current extractor to play

                createCodec();
                // No decoder for this stream: nothing can be played, so the indicator stays up.
                if (muoMediaCodec == null) return;

                long sampleTime = muoMediaExtractorCurrent.getSampleTime();

                // -1 means the extractor has no more samples. It is released, and the continue
                // either promotes Next or ends the frame.
                if (sampleTime == -1) {

                    muoMediaExtractorCurrent.release();
                    muoMediaExtractorCurrent = null;
                    continue;

                } else if (sampleTime == 0)   // IF BEGINNING OF FILE (NEXT VIDEO FILE)
                {
                    mlTimeVideoBegin = System.currentTimeMillis();
                }

                // Sample times are in microseconds, so dividing by 1000 gives ms. A sample at
                // 2,500,000 µs waits until 2500 ms after the segment began.
                if (System.currentTimeMillis() - mlTimeVideoBegin < sampleTime / 1000) {
                    return;
                }

                // Returns a negative index when no input buffer frees up within 10 ms.
                int inIndex = muoMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);

                if (inIndex >= 0) {
                    // fill inputBuffers[inputBufIndex] with valid data
                    ByteBuffer buffer = mauoInputBuffers[inIndex];

                    int sampleSize = muoMediaExtractorCurrent.readSampleData(buffer, 0);

                    if (sampleSize >= 0) {


                        // The presentation time is passed as 0. Frame pacing comes from the
                        // wall-clock check above.
                        muoMediaCodec.queueInputBuffer(inIndex, 0, sampleSize, 0, 0);

                    }
                }
                // The extractor advances only past a queued sample; otherwise the next frame retries it.
                if (inIndex >= 0) muoMediaExtractorCurrent.advance();

                int outIndex = muoMediaCodec.dequeueOutputBuffer(muoBufferInfo, TIMEOUT_USEC);

                // Status codes are ignored. Only a real buffer index is rendered.
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        if (outIndex >= 0) {
                            // Releasing with render forwards the frame to the SurfaceTexture
                            muoMediaCodec.releaseOutputBuffer(outIndex, true);

                            // Resets the stall timer that drives the progress indicator.
                            mlTimeVideoLastRender = System.currentTimeMillis();
                        }

                        break;
                }

                return;
            }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture oSurfaceTexture)
    {

        // Clearing the texture stops onFrame's loop. The decoder is released because it outputs to
        // a Surface wrapping this texture, and createCodec builds a new one for the next texture.
        muoSurfaceTexture = null;

        if (muoMediaCodec!=null) {
            muoMediaCodec.release();
            muoMediaCodec = null;
        }

        return true;
    }
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture oSurfaceTexture, int width, int height)
    {
        super.onSurfaceTextureAvailable(oSurfaceTexture,width,height);

        // createCodec does nothing until onFrame has a format from a download; onFrame retries it
        // every frame.
        muoSurfaceTexture = oSurfaceTexture;
        createCodec();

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
    public void update(Element oElementToUpdate)
    {
    }

    @Override
    public void layout(int l, int t, int r, int b) {

		// Fits a centred 16:9 box. For 1000x400, 1000/1.778 ≈ 562 exceeds 400, so width becomes
		// about 711 and the left edge moves in by 144.
		float fWidth = r-l;
		float fHeight = b-t;
		
		// max width and max height

        float fMaxWidth = fWidth;
        float fMaxHeight = fHeight;

        // Calc expected dimensions where ratio 16:9 is kept

        float fRatio = 16/9.0f;

        if (fMaxWidth / fRatio > fMaxHeight) {
            fMaxWidth = fMaxHeight * fRatio;
        }
        else
        {
            fMaxHeight = fMaxWidth / fRatio;
        }



		l = l+(int)((fWidth-fMaxWidth)/2);
        r = (int)(l+fMaxWidth);
		
		t = t+(int)((fHeight-fMaxHeight)/2);
        b = (int)(t+fMaxHeight);
		
        super.layout(l, t, r, b);
    }

    private void createCodec()
    {

        // Needs both a surface and a format, and never replaces an existing decoder, so the
        // per-frame call costs little once a decoder exists.
        if (muoSurfaceTexture==null || muoMediaFormat==null || muoMediaCodec!=null) {
            return;
        }

        String mime = muoMediaFormat.getString(MediaFormat.KEY_MIME);

        MediaCodec codec = null;

        try {
            // On failure muoMediaCodec stays null; onFrame then returns and retries on the next
            // frame.
            codec = MediaCodec.createDecoderByType(mime);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }

        codec.configure(muoMediaFormat, new Surface(muoSurfaceTexture), null, 0);
        codec.start();
        // dequeueInputBuffer returns an index into this array.
        mauoInputBuffers = codec.getInputBuffers();
        muoBufferInfo = new MediaCodec.BufferInfo();

        muoMediaCodec = codec;

    }

    @Override
    public void release()  {

        // Set first so onFrame stops feeding the decoder while the resources below are released.
        mbReleased = true;
        Log.d("aidondebug", "RELEASE: ADNViewVideo");

        if (muoXHR!=null)
        {
            muoXHR.cancel(true);
            muoXHR = null;
        }

        super.release();

        if (muoTimeAnimator!=null)
        {
            muoTimeAnimator.cancel();
            muoTimeAnimator = null;
        }

        if (muoMediaExtractorCurrent!=null) {
            muoMediaExtractorCurrent.release();
            muoMediaExtractorCurrent = null;
        }

        if (muoMediaExtractorNext!=null) {
            muoMediaExtractorNext.release();
            muoMediaExtractorNext = null;
        }

        if (muoMediaExtractorDownloader!=null)
        {
            muoMediaExtractorDownloader.close();
            muoMediaExtractorDownloader.cancel(true);
            muoMediaExtractorDownloader =  null;
        }

        if (muoMediaCodec!=null) {
            muoMediaCodec.release();
            muoMediaCodec = null;
        }

    }

    @Override
    public void onXHRError() {
        // Posted to the main looper so the indicator is changed on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hidePB();
            }
        });
        muoXHR = null;
    }
    @Override
    public void onXHRData(byte[] abData, int offset, int iLen) {
    }
    @Override
    public void onXHRClose(byte[] abData, int iLen) {
        // A body of exactly "auth" calls suicide. Either way, onXHRError then hides the indicator
        // and clears the request.
        if (new String(abData, 0, iLen).equals("auth"))
            muoMainActivity.suicide();
        onXHRError();
    }

    // Returns desired width / height

    @Override
    public int getDesWidth()
    {
        // Three layout units wide by two high, each converted by the parent's rescale.
        return (int)muoLayoutParent.rescale(mdDesWidth);
    }
    @Override
    public int getDesHeight()
    {
        return (int)muoLayoutParent.rescale(mdDesHeight);
    }

}
