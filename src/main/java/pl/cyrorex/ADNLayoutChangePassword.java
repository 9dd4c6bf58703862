/*
 * Screen with two password fields and two buttons stacked in 48-dp rows on a white background. The
 * change button requires at least 8 characters and matching fields, showing an alert otherwise,
 * then sends the URL-encoded password as a query parameter to app/changePassword.php through
 * ADNXhr. A reply of exactly "ok" leaves the screen through the activity's back handling; any
 * other reply, or an error, shows an alert posted to the main looper. The cancel button also goes
 * back.
 */
package pl.cyrorex;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Element;

public class ADNLayoutChangePassword extends ADNLayout implements ADNXhrCallback
{
  EditText muoPasswordInput1=null;
  EditText muoPasswordInput2=null;
  Button muoButtonChangePassword=null;
  Button muoButtonCancel=null;
  boolean mbCreate=true;
  ADNXhr muoXHR=null;

  public ADNLayoutChangePassword(Context poContext, Element poElement, ADNNetworkMonitor poNetworkMonitor)
  {
    super(poContext, poElement, poNetworkMonitor);
    //set background color
    this.setBackgroundColor(0xFFFFFFFF);
  }

  @Override protected void onLayout(boolean pbChanged, int piLeft, int piTop, int piRight, int piBottom)
  {
    super.onLayout(pbChanged, piLeft, piTop, piRight, piBottom);

    // The children are created only on the first layout pass; later passes just place them again.
    if (mbCreate)
    {
      mbCreate=false;

      muoPasswordInput1=new EditText(muoContext);
      muoPasswordInput1.setTextColor(0xFFFFFFFF);
      muoPasswordInput2=new EditText(muoContext);
      muoPasswordInput2.setTextColor(0xFFFFFFFF);
      muoButtonChangePassword=new Button(muoContext);
      muoButtonCancel=new Button(muoContext);

      muoPasswordInput1.setHint("nowe hasło");
      muoPasswordInput1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
      muoPasswordInput2.setHint("nowe hasło ponownie");
      muoPasswordInput2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

      muoButtonChangePassword.setText("zmień hasło");
      muoButtonChangePassword.setOnClickListener(new OnClickListener()
      {
        @Override public void onClick(View poView) { onChangePassword(); }
      });
      muoButtonCancel.setText("anuluj");
      muoButtonCancel.setOnClickListener(new OnClickListener()
      {
        @Override public void onClick(View poView) { muoMainActivity.onBackPressed(); }
      });

      addView(muoPasswordInput1);
      addView(muoPasswordInput2);
      addView(muoButtonChangePassword);
      addView(muoButtonCancel);
    }

    // To give a similar visual appearance at different densities, the
    // raw size is converted from dip (device independent pixel) units to
    // units of physical pixels using the scaled density of the resources
    int size_dp=48;
    final float scale=muoMainActivity.getResources().getDisplayMetrics().scaledDensity;
    // scaledDensity includes the user's font scale, so rows grow with larger text; for example at
    // 3.0 each row is 144 pixels.
    int dp=(int)(size_dp*scale);

    piRight-=piLeft; piLeft=0; piTop=0; // children take this layout's own coordinates
    // px is the next row's top, advanced by dp after each child, so the four rows fill 4*dp and
    // the rest stays blank.
    int px=piTop;
    muoPasswordInput1.layout(piLeft, px,     piRight, px+dp);
    px+=dp;
    muoPasswordInput2.layout(piLeft, px,     piRight, px+dp);
    px+=dp;
    muoButtonChangePassword.layout(piLeft, px, piRight, px+dp);
    px+=dp;
    muoButtonCancel.layout(piLeft, px, piRight, px+dp);
    }

  /**
   * Builds and shows a dialog, so it is called on the main thread: directly from clicks, and
   * through a posted Runnable from network callbacks.
   */
  public void showAlert(String psBody)
  {
    AlertDialog.Builder oBuilder=new AlertDialog.Builder(muoContext);

    oBuilder.setMessage(psBody);
    oBuilder.setCancelable(true);
    oBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
    {
    			public void onClick(DialogInterface dialog, int id)
    			{
            dialog.cancel();
          }
        });

    AlertDialog oAlert=oBuilder.create();
    oAlert.show();
  }

  public void onChangePassword()
  {
    String sPass1=muoPasswordInput1.getText().toString();
    String sPass2=muoPasswordInput2.getText().toString();
    // The length counts UTF-16 chars.
    if (sPass1.length()<8)
    { showAlert("hasło musi mieć conajmniej 8 znaków"); return; }
    if (sPass1.equals(sPass2)==false)
    { showAlert("hasło i potwierdzenie hasła się nie zgadzają"); return; }

    // Any earlier request is cancelled before a new one starts.
    if (muoXHR!=null)
    {
      muoXHR.cancel(true);
      muoXHR=null;
    }

    muoXHR=new ADNXhr();
    try
    {
      muoXHR.downloadSingle(muoNetworkMonitor, "app/changePassword.php?new_password="+ URLEncoder.encode(sPass1, "UTF-8"), this);
    }
    catch (UnsupportedEncodingException poEx)
    {
      // If encoding fails, the user is alerted and the request is dropped unsent.
      showAlert("wystąpił problem ze zmianą hasła");
      muoXHR.cancel(true);
      muoXHR=null;
    }
  }

  @Override public void onXHRError()
  {
      // The alert is posted; the request is then cancelled and cleared so a new attempt starts
      // fresh.
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
          @Override
          public void run()
          {
              showAlert("wystąpił problem ze zmianą hasła");
          }
      });
      muoXHR.cancel(true);
      muoXHR=null;
  }

  @Override public void onXHRData(byte[] abData, int iOffset, int iLen)
  {

  }

  @Override public void onXHRClose(byte[] abData, int iLen)
  {
    String sData=new String(abData, 0, iLen);
      // The reply must match "ok" exactly, with no trimming, to close the screen.
      if (sData.equals("ok"))
    { //close window only if all is ok
      muoMainActivity.onBackPressed();
    }
      else
      {
          new Handler(Looper.getMainLooper()).post(new Runnable()
          {
              @Override
              public void run()
              {
                  showAlert("wystąpił problem ze zmianą hasła");
              }
          });
      }
    // Cleared on every close, whatever the reply, so the next change starts a new request.
    muoXHR.cancel(true);
    muoXHR=null;
  }
}
