/*
 * Loads and draws a button's icon. It first reads an app-private file named icon.<app
 * version>.<icon ID>, and otherwise downloads the image from getImage.php. Either path scales the
 * bitmap to a square of miIconSize, sets mbIconReady and redraws the owning button. A download is
 * also written to that file, so later loads with the same app version read it locally. draw()
 * paints nothing until a bitmap is ready.
 */
package pl.cyrorex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ADNViewButtonIcon implements ADNXhrCallback {
    ADNViewButton muoParent = null;
    ADNNetworkMonitor muoNetworkMonitor = null;
    boolean mbIconReady = false;
    Bitmap muoBitmap = null;
    ADNXhr muoXHR = null;
    int miIconSize = 0;
    long mlAppVersion = 0;
    String msIconID = "";
    Context muoContext = null;

    ADNViewButtonIcon(ADNViewButton oParent, ADNNetworkMonitor oMonitor, int iIconSize, long lAppVersion, Context context) {
        muoParent = oParent;
        muoNetworkMonitor = oMonitor;
        miIconSize = iIconSize;
        mlAppVersion = lAppVersion;
        muoContext = context;
    }

    public void downloadIcon(String sIconID) {
        FileInputStream oFIS;
        String fname;

        // msIconID is set before the read so onXHRClose stores the download under the same file
        // name, and so the button's update() can compare IDs.
        msIconID = sIconID;
        fname = "icon."+mlAppVersion+"."+msIconID;
        try {
            oFIS = muoContext.openFileInput(fname);
            muoBitmap = BitmapFactory.decodeStream(oFIS);
            oFIS.close();
            muoBitmap = Bitmap.createScaledBitmap(muoBitmap, miIconSize, miIconSize, false);
            mbIconReady = true;
            muoParent.draw();
        } catch (Exception e) {
            // Any failure, a missing file included, falls back to the network; mbIconReady goes
            // false so draw() shows nothing meanwhile.
            mbIconReady = false;
            muoXHR = new ADNXhr();
            muoXHR.downloadSingle(muoNetworkMonitor, "app/getImage.php?file=" + sIconID, this);
        }
    }

    public void draw(Canvas oCV, RectF position) {
        float dWidth, dHeight, dTop, dLeft;
        int size = miIconSize;

        if(muoBitmap != null && mbIconReady == true) {
            // The edge is capped by the width and by half the height: icon 80 in a 200x120 box
            // gives 60. The square is centred horizontally with its bottom on the box's vertical
            // centre, leaving the lower half for text.
            if(size > position.width())
                size = (int)position.width();
            if(size > position.height()/2)
                size = (int)position.height()/2;
            dWidth = size;
            dHeight = dWidth;
            dTop = position.top + position.height()/2 - dHeight;
            dLeft = position.left + (position.width()-dWidth)/2;

            RectF oRect = new RectF(dLeft, dTop, dLeft + dWidth, dTop + dHeight);
            oCV.drawBitmap(muoBitmap, null, oRect, null);
        }
    }

    @Override
    public void onXHRError() {
    }
    @Override
    public void onXHRData(byte[] abData, int offset, int iLen) {
    }
    @Override
    public void onXHRClose(byte[] abData, int iLen) {

        // Empty replies, "auth" and replies that are no image leave the icon unchanged and cache
        // nothing.
        if(new String(abData, 0, iLen).equals("auth")==false) {
            if (iLen != 0) {
                InputStream ois;
                String fname;
                FileOutputStream oFOS = null;

                ois = new ByteArrayInputStream(abData, 0, iLen);
                Bitmap oDecoded = BitmapFactory.decodeStream(ois);
                if (oDecoded == null)
                    return;
                muoBitmap = Bitmap.createScaledBitmap(oDecoded, miIconSize, miIconSize, false);
                mbIconReady = true;
                muoParent.draw(); //redraw icon

                //store in file
                fname = "icon."+mlAppVersion+"."+msIconID;
                try {
                    oFOS = muoContext.openFileOutput(fname, Context.MODE_PRIVATE);
                    // The raw downloaded bytes are stored, not the scaled bitmap, and the file
                    // path in downloadIcon scales them again.
                    oFOS.write(abData, 0, iLen);
                    oFOS.close();
                    Log.d("aidondebug", "icon writed ok:" + fname);
                } catch (Exception e) {
                    try { if (oFOS != null) oFOS.close(); } catch (Exception ex) { }
                }
            }
        }
    }
}
