/*
 * Downloads a media file over HTTPS into app-private storage and opens it with MediaExtractor on a
 * background thread, selecting the first video track. doInBackground loops until cancelled and
 * retries download and setup whenever no extractor exists. Any failed step releases the extractor
 * and starts a new attempt. Once a track is selected, mbReady turns true and getMediaExtractor
 * starts returning the extractor. Other threads poll through isReady and getMediaExtractor and
 * release resources with close.
 */
package pl.cyrorex;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ADNMediaExtractor extends AsyncTask<Void, Void, Void> 
{
	/**
	 * Null until setup succeeds; every failure path sets it back to null so the loop's next pass
	 * retries from the download.
	 */
	MediaExtractor muoMediaExtractor = null;
	Context muoContext = null;
	String msUrl = "";
	/**
	 * Stays -1 until a track whose MIME type starts with "video/" is found.
	 */
	int miTrackIndex = -1;
	/**
	 * Set true only after selectTrack succeeds; close does not touch it.
	 */
	boolean mbReady = false;
	MediaFormat muoMediaFormat = null;
	ADNNetworkMonitor muoNetworkMonitor = null;
	/**
	 * Name of the local file; openFileOutput in MODE_PRIVATE truncates it, so each successful
	 * download replaces the previous content.
	 */
	String msFileID = "";
	
	ADNMediaExtractor(String msUrl,Context oContext,ADNNetworkMonitor oNetworkMonitor,String msFileID)
	{
		this.msUrl = msUrl;
		muoContext = oContext;
		muoNetworkMonitor = oNetworkMonitor;
		this.msFileID = msFileID;
	}
	
	public MediaFormat getMediaFormat()
	{
		return muoMediaFormat;
	}
	/**
	 * Returns null until setup finishes, so callers never receive an extractor without a selected
	 * track.
	 */
	public MediaExtractor getMediaExtractor()
	{
		if(isReady())
		{
	    	return muoMediaExtractor;
	    }
		return null;
	}
	
	boolean isReady()
	{
		return mbReady;
	}
	
	void close()
	{
		if(muoMediaExtractor != null)
		{
			muoMediaExtractor.release();
			muoMediaExtractor = null;
		}
	}
	/**
	 * Returns false when no host is online, on a non-200 status, on cancellation, or on any I/O
	 * error. It returns true once the whole body has been copied. The URL comes from the network
	 * monitor, which adds the online host prefix and either the sid or the user credentials.
	 */
	private boolean downloadAndLocalSave()
	{
		long lTS = System.currentTimeMillis();
		if(!muoNetworkMonitor.isOnline())
		{
			return false;
		}
		
		InputStream oInputStream = null;
	    OutputStream oFileOutputStream = null;
        HttpsURLConnection oConnection = null;
        boolean bResult = true;
		try
		{
			String msDownloadUrl = muoNetworkMonitor.buildUrl(msUrl);
			oConnection = (HttpsURLConnection)(new URL(msDownloadUrl)).openConnection();
            
			// Both timeouts are 3 s, so a stalled host fails the attempt quickly, and the outer
			// loop then retries.
			oConnection.setReadTimeout(3000);
			oConnection.setConnectTimeout(3000);
			oConnection.setRequestMethod("GET");
			oConnection.setDoInput(true);
            
			oConnection.connect();
		    int iResponse = oConnection.getResponseCode();
		    if(iResponse != HttpURLConnection.HTTP_OK)
		    {
		    	Log.d("aidondebug","MediaExtractor: HTTP error code: " + iResponse);
		    	throw new IOException("MediaExtractor: HTTP error code: " + iResponse);
		    }
		    
		    // The body is copied in 64 KiB chunks; read returning -1 or 0 ends the loop.
		    byte[] abBuffer = new byte[65536];
		    oInputStream = oConnection.getInputStream();
		    if(oInputStream == null)
		    {
		    	return false;
		    }
		    
		    int iCount = 0;
		    int iTotal = 0;
		    do
		    { 
		    	// Cancellation is checked before each chunk, so a cancelled task stops within one
		    	// read.
		    	if(isCancelled())
		    	{
		    		// Makes sure that we close the streams and connection, if
                    // the AsyncTask got canceled
		    		try 
		    		{
		    			oInputStream.close();
		    			oInputStream = null;
		    		}
		    		catch (IOException e)
		    		{
		    		}
		    		if(oConnection != null)
		    		{
		    			oConnection.disconnect();
		    			oConnection = null;
		    		} 
		    		return false;
		    	} 
		    	iCount = oInputStream.read(abBuffer, 0, 65536);
		    	if(iCount > 0)
		    	{ 
		    		try
		    		{
		    			// The file is opened lazily on the first non-empty chunk, so an empty body
		    			// still returns true and leaves any existing file unchanged.
		    			if(oFileOutputStream == null)
		    			{
		    				oFileOutputStream = muoContext.openFileOutput(msFileID,Context.MODE_PRIVATE);
		    			}
		    			if(oFileOutputStream != null)
		    			{
		    				oFileOutputStream.write(abBuffer, 0, iCount);
		    			}
		    		}
		    		catch (Exception e)
		    		{
		    			e.printStackTrace();
		    			// Write failures are rethrown as IOException so the shared catch below
		    			// turns them into a false result.
		    			throw new IOException("MediaExtractor: can't write to local file");
		    		}
		    		iTotal += iCount;
		    	}
		    } while (iCount > 0);
		    if(oFileOutputStream != null)
		    {
		    	oFileOutputStream.close();
		    }
		    Log.d("aidondebug","MediaExtractor:download:" + msUrl + " time:" + (System.currentTimeMillis()-lTS) + " ms " + iTotal + " bytes");
		}
		catch(UnsupportedEncodingException oException)
		{
			Log.d("aidondebug","MediaExtractor:HTTP error code: " + oException.toString());
			bResult = false;
		}
		catch(MalformedURLException oException)
		{
			Log.d("aidondebug","MediaExtractor:HTTP error code: " + oException.toString());
			bResult = false;
		}
	    catch(ProtocolException oException)
	    { 
	    	Log.d("aidondebug","MediaExtractor:HTTP error code: " + oException.toString());
	    	bResult = false;
	    }
    	catch(IOException oException)
    	{ 
    		Log.d("aidondebug","MediaExtractor:HTTP error code: " + oException.toString());
    		bResult = false;
    	}
		finally
		{
			// The finally block also runs on the early returns inside the try, so streams and the
			// connection are closed on every exit path.
			if(oInputStream != null)
			{
				try 
				{
					oInputStream.close();
				} 
				catch (IOException e)
				{
				}
			}
			if(oFileOutputStream != null)
			{
				try
				{
					oFileOutputStream.close();
				}
				catch (IOException e)
				{
				}
			}
			if(oConnection != null)
			{
				oConnection.disconnect();
			}
		}
		return bResult;
	}
    @Override
    protected Void doInBackground(Void... params)
    {
    	// Waits 100 ms before the first attempt only; later passes retry without delay.
    	boolean bFirst = true;
    	while(!isCancelled())
    	{
    		if(bFirst)
    		{
			    try
			    {
			    	Thread.sleep(100);
			    }
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			    bFirst = false;
    		}
    		// Download and setup run only while no extractor exists; after success later passes do
    		// no work.
    		if(muoMediaExtractor == null)
    		{
    			if(downloadAndLocalSave())
    			{
					try
					{
						muoMediaExtractor = new MediaExtractor();
						// The extractor reads the file saved by downloadAndLocalSave, found by
						// msFileID in the app's files directory.
						muoMediaExtractor.setDataSource(muoContext.getFileStreamPath(msFileID).getAbsolutePath());
					}
					catch(IOException e)
					{
						Log.d("aidondebug","error:" + e.toString());
						e.printStackTrace();
						muoMediaExtractor.release();
						muoMediaExtractor = null;
						
						mbReady = false;
						continue;
					}
					
					// If no video track exists, muoMediaFormat is left holding the format of the
					// last track examined.
					int iNumTracks = muoMediaExtractor.getTrackCount();
					// Find the first video track.
					for(int i = 0; i < iNumTracks; ++i)
					{
						muoMediaFormat = muoMediaExtractor.getTrackFormat(i);
						if(muoMediaFormat.getString(MediaFormat.KEY_MIME).startsWith("video/"))
						{
							miTrackIndex = i;
							break;
						}
					}
					if(miTrackIndex < 0)
					{
						Log.d("aidondebug","No video track found");
						muoMediaExtractor.release();
						muoMediaExtractor = null;
						
						mbReady = false;
						continue;
					}
					
					try
					{
						muoMediaExtractor.selectTrack(miTrackIndex);
					}
					catch(IllegalArgumentException e)
					{
						Log.d("aidondebug","select track error");
						muoMediaExtractor.release();
						muoMediaExtractor = null;
						
						mbReady = false;
						continue;
					}
					mbReady = true;
    			}
    		}
    	}
        return null;
    }
}
