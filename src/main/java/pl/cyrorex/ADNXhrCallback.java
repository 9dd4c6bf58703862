package pl.cyrorex;

//-----------------------------------------------------------------------------
public interface ADNXhrCallback {
//-----------------------------------------------------------------------------
   void onXHRClose(byte[] msData, int iLen);
   void onXHRData(byte[] msData, int iOffset, int iLen);
   void onXHRError();
}
//-----------------------------------------------------------------------------
