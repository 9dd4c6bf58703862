/*
 * Runs a one-shot HTTPS GET on an AsyncTask and reports through an ADNXhrCallback. A download
 * method stores the callback plus either a full URL or a relative URL with a network monitor, then
 * starts the task. doInBackground waits for the monitor to report online, builds the URL, reads
 * the body into a growing buffer, passes each chunk to onData and the whole body to onClose, or
 * calls onError on failure. Callbacks run on the background thread, and since an AsyncTask can
 * execute only once, each instance serves one request.
 */
package pl.cyrorex;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

//-----------------------------------------------------------------------------
public class ADNXhr extends AsyncTask<Void, Void, Void> {
//-----------------------------------------------------------------------------

   String msUrl = "";
   /**
    * When non-empty it is used verbatim, and the monitor plays no part in building the URL.
    */
   String msFixedUrl = "";
   /**
    * The URL actually requested, including any auth parameters.
    */
   String msFinalUrl = "";
   ADNXhrCallback m_callback;
   ADNNetworkMonitor muoNetworkMonitor = null;
   /**
    * Shared with onError and onClose so that either can close the stream and connection.
    */
   HttpsURLConnection connection = null;
   InputStream stream = null;

   //-----------------------------------------------------------------------------
   protected Void download(String sFullUrl, ADNXhrCallback callback) {
      //-----------------------------------------------------------------------------
      m_callback = callback;
      // The thread pool executor lets several requests run at the same time.
      msFixedUrl = sFullUrl;
      executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      return null;
   }

   //-----------------------------------------------------------------------------
   protected Void download(ADNNetworkMonitor oNetworkMonitor, String sUrl, ADNXhrCallback callback) {
      //-----------------------------------------------------------------------------
      m_callback = callback;
      msUrl = sUrl;
      muoNetworkMonitor = oNetworkMonitor;
      executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      return null;
   }


   //-----------------------------------------------------------------------------
   protected Void downloadSingle(ADNNetworkMonitor oNetworkMonitor, String sUrl, ADNXhrCallback callback) {
      //-----------------------------------------------------------------------------
      m_callback = callback;
      msUrl = sUrl;
      muoNetworkMonitor = oNetworkMonitor;
      // execute() uses AsyncTask's serial executor, so requests started this way run one after
      // another.
      execute();
      return null;
   }

   //-----------------------------------------------------------------------------
   @Override protected Void doInBackground(Void... oVoid) {
      //-----------------------------------------------------------------------------

      long lStart = System.currentTimeMillis();

      // With no monitor the online wait is skipped entirely.
      if (muoNetworkMonitor != null) {
         while (!muoNetworkMonitor.isOnline()) {
            try {
               // Polls every 100 ms with no time limit; only an interrupt ends the wait.
               Thread.sleep(100);
            } catch (InterruptedException ex) {
               ex.printStackTrace();
               return null; // cancelled while waiting: no callback
            }
         }
      }

      try {
         URL url;
         if (!msFixedUrl.isEmpty()) {
            url = new URL(msFixedUrl);
            msFinalUrl = msFixedUrl;
         } else {
            String sUrl;
            // Without a session id the user and password are sent as query parameters, otherwise
            // only the sid; msUrl must already contain a query, since these are appended with '&'.
            if (muoNetworkMonitor.msSid.isEmpty()) sUrl = muoNetworkMonitor.getPrefix() + msUrl + "&user=" + URLEncoder.encode(muoNetworkMonitor.msUser,"UTF-8") + "&password=" + URLEncoder.encode(muoNetworkMonitor.msPassword,"UTF-8");
            else sUrl = muoNetworkMonitor.getPrefix() + msUrl + "&sid=" + URLEncoder.encode(muoNetworkMonitor.msSid,"UTF-8");
            url = new URL(sUrl);
            msFinalUrl = sUrl;
         }
         connection = (HttpsURLConnection) url.openConnection();
         // Both connect and each read give up after 3 seconds, which surfaces as an IOException
         // and then onError.
         connection.setReadTimeout(3000);
         connection.setConnectTimeout(3000);
         connection.setRequestMethod("GET");
         connection.setDoInput(true);
         connection.connect();
         int response = connection.getResponseCode();
         // Any status other than 200 is turned into an IOException so it takes the onError path.
         if (response != HttpsURLConnection.HTTP_OK) {
            Log.d("aidondebug","HTTP error code: " + response);
            throw new IOException("HTTP error code: " + response);
         }
         // The buffer starts at 64 KiB and grows in 64 KiB steps.
         int bufferSize = 1024 * 64;
         byte[] lastByteArray = new byte[bufferSize];
         stream = connection.getInputStream();
         if (stream != null) {
            int readedTotal = 0;
            int readed = 0;
            do {
               // cancelled: no callback, resources are released below
               if (isCancelled()) return null;
               // Reads into the free tail of the buffer; after 65536 bytes it becomes 131072 long
               // with the old bytes copied over.
               readed = stream.read(lastByteArray,readedTotal,bufferSize - readedTotal);
               if (readed > 0) {
                  // The offset points into the current buffer, which may be replaced after this
                  // call.
                  onData(lastByteArray,readedTotal,readed);
                  readedTotal += readed;
                  if (readedTotal >= bufferSize) {
                     bufferSize += 1024 * 64;
                     byte[] b = new byte[bufferSize];
                     System.arraycopy(lastByteArray, 0, b, 0, lastByteArray.length);
                     lastByteArray = b;
                  }
               }
            } while (readed > 0);
            // The complete body is the first readedTotal bytes of lastByteArray.
            onClose(lastByteArray,readedTotal);
            Log.d("aidondebug","XHR:download:" + msUrl + ", " + msFixedUrl + " time:" + (System.currentTimeMillis() - lStart) + " ms");
         }
      } catch (UnsupportedEncodingException ex) {
         Log.d("aidondebug","HTTP error code: " + ex.toString());
         // Each failure type is logged and reported the same way.
         onError();
      } catch (MalformedURLException ex) {
         Log.d("aidondebug","HTTP error code: " + ex.toString());
         onError();
      } catch (ProtocolException ex) {
         Log.d("aidondebug","HTTP error code: " + ex.toString());
         onError();
      } catch (IOException ex) {
         Log.d("aidondebug","HTTP error code: " + ex.toString());
         onError();
      }
      finally {
         // Runs after success, error and cancellation alike, so stream and connection are closed
         // even if onClose or onError already did.
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (IOException ex1) {
         }
         if (connection != null) {
            connection.disconnect();
         }
         connection = null;
         stream = null;
      }
      return null;
   }

   //-----------------------------------------------------------------------------
   void onError() {
      //-----------------------------------------------------------------------------
      try {
         if (stream != null) {
            stream.close();
         }
      } catch (IOException ex1) {
      }
      if (connection != null) {
         connection.disconnect();
      }
      connection = null;
      stream = null;
      Log.d("aidondebug","XHR: ERROR:" + msUrl + ", " + msFixedUrl);
      // The callback comes last, after the connection has been released.
      m_callback.onXHRError();
   }

   //-----------------------------------------------------------------------------
   void onData(byte[] abData, int iOffset, int iLen) {
      //-----------------------------------------------------------------------------
      m_callback.onXHRData(abData, iOffset, iLen);
   }

   //-----------------------------------------------------------------------------
   void onClose(byte[] abData, int iLen) {
      //-----------------------------------------------------------------------------
      try {
         if (stream != null) {
            stream.close();
         }
      } catch (IOException ex1) {
      }
      if (connection != null) {
         connection.disconnect();
      }
      // stream and connection are not nulled here; the finally block in doInBackground does that.
      m_callback.onXHRClose(abData, iLen);
   }
   //-----------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
