/*
 * Receives an ADNXhr's results: chunk calls while data arrives, then either the complete body or
 * an error.
 */
package pl.cyrorex;

//-----------------------------------------------------------------------------
public interface ADNXhrCallback {
//-----------------------------------------------------------------------------
   void onXHRClose(byte[] abData, int iLen);
   void onXHRData(byte[] abData, int iOffset, int iLen);
   void onXHRError();
}
//-----------------------------------------------------------------------------
