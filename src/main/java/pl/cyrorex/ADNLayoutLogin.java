/*
 * Login form with fields for the app identifier, user name and password, a remember checkbox, and
 * buttons to log in, change the password or cancel. The first onLayout builds the widgets and
 * fills them with demo values or with a saved "login_data" file; with auto login on, it may log in
 * at once. doLogin checks the input, gives the network monitor the credentials and address
 * prefixes, and calls login. On an "ok" reply it stores the session ID, adds the reply's
 * addresses, saves or deletes the login data, and opens the password window or the panel screen.
 * Pinging stays off from construction until a login succeeds.
 */
package pl.cyrorex;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ADNLayoutLogin extends ADNLayout
{
    EditText muoCyrorexIDInput=null;
    EditText muoLoginInput=null;
    EditText muoPasswordInput=null;
    CheckBox muoRemember=null;
    Button muoButtonLogin=null;
    Button muoButtonChangePassword=null;
    Button muoButtonCancel=null;
    /**
     * When true, a prefilled form logs in without a tap; when false, a successful login vibrates.
     */
    boolean mbAutoLogin=true;
    /**
     * mbCreate makes sure the widgets are built only on the first layout pass.
     */
    boolean mbCreate=true;

    /**
     * Parsed "login" element from the saved file; doLogin reuses its appid attribute and its addr
     * children.
     */
    Element muoElementLoginData=null;




    public ADNLayoutLogin(Context context,Element domElement,ADNNetworkMonitor nm, boolean bAutoLogin)
    {
        super(context,domElement,nm);
        // Pinging is switched back on only by a successful doLogin.
        nm.mbReadyToPing=false;
        mbAutoLogin=bAutoLogin;
        setBackgroundColor(0xffffffff);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed,left,top,right,bottom);

        // Only this block is limited to the first pass; the sizing code below it runs on every
        // layout.
        if(mbCreate)
        {
            mbCreate = false;

            muoCyrorexIDInput = new EditText(muoContext);
            muoCyrorexIDInput.setTextColor(0xffffffff);
            muoLoginInput = new EditText(muoContext);
            muoLoginInput.setTextColor(0xffffffff);
            muoPasswordInput = new EditText(muoContext);
            muoPasswordInput.setTextColor(0xffffffff);
            muoRemember = new CheckBox(muoContext);
            muoRemember.setTextColor(0xffffffff);
            muoButtonLogin = new Button(muoContext);
            muoButtonChangePassword = new Button(muoContext);
            muoButtonCancel=new Button(muoContext);

            muoCyrorexIDInput.setHint("identyfikator aplikacji");
            muoLoginInput.setHint("nazwa użytkownika");
            muoPasswordInput.setHint("hasło");
            muoPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            muoRemember.setGravity(Gravity.TOP);
            muoRemember.setText("zapamiętaj logowanie");


            muoButtonLogin.setText("logowanie");
            muoButtonLogin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onLogin();
                }
            });

            muoButtonChangePassword.setText("zmień hasło");
            muoButtonChangePassword.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onChangePassword();
                }
            });

            muoButtonCancel.setText("anuluj");
            muoButtonCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    muoMainActivity.suicide();
                }
            });

            addView(muoCyrorexIDInput);
            addView(muoLoginInput);
            addView(muoPasswordInput);
            addView(muoRemember);
            addView(muoButtonLogin);
            addView(muoButtonChangePassword);
            addView(muoButtonCancel);

            // Demo mode fixes the credentials, disables editing, and may log in right away.
            if(muoMainActivity.isDemo())
            {
                muoLoginInput.setEnabled(false);
                muoPasswordInput.setEnabled(false);
                muoCyrorexIDInput.setEnabled(false);
                muoRemember.setEnabled(false);
                muoButtonChangePassword.setEnabled(false);
                muoLoginInput.setText("demo");
                muoPasswordInput.setText("demo");
                muoCyrorexIDInput.setText("demo.vendor.example");
                muoRemember.setChecked(true);
                if(mbAutoLogin)
                {
                    onLogin();
                }
            }
            else
            {


                String buffer = "";
                FileInputStream fileInputStream = null;
                try
                {
                    // The file is read byte by byte, and each byte becomes one char. Any failure,
                    // such as a missing file, leaves buffer empty and skips the prefill.
                    fileInputStream = muoContext.openFileInput("login_data");
                    while (true)
                    {
                        int i = fileInputStream.read();
                        if (i == -1)
                        {
                            break;
                        }
                        buffer += (char) i;

                    }
                    fileInputStream.close();
                    fileInputStream = null;
                } catch (Exception ex)
                {

                }

                if (!buffer.isEmpty())
                {
                    // ISO_8859_1 maps each char back to its original byte, so the bytes match the
                    // file and buffer.length() equals the byte count.
                    muoElementLoginData = ADNXmlParser.parse(buffer.getBytes(StandardCharsets.ISO_8859_1), buffer.length(), "login");
                    if (muoElementLoginData != null)
                    {
                        muoLoginInput.setText(muoElementLoginData.getAttribute("user"));
                        muoPasswordInput.setText(muoElementLoginData.getAttribute("password"));
                        muoCyrorexIDInput.setText(muoElementLoginData.getAttribute("appid"));
                        muoRemember.setChecked(true);
                        if(mbAutoLogin)
                        {
                            onLogin();
                        }

                    }
                }
            }

        }


        // Each row is 48 scaled pixels high. With scaledDensity 2.0, a row is 96 px, and the seven
        // rows stack to 672 px.
        final float scale = muoMainActivity.getResources().getDisplayMetrics().scaledDensity;
        int pixels = (int) (48 * scale);
        right-=left; left=0; top=0; // children take this layout's own coordinates
        muoCyrorexIDInput.layout(left, top, right, top + pixels);
        muoLoginInput.layout(left, top+pixels, right, top + 2 * pixels);
        muoPasswordInput.layout(left, top + 2 * pixels, right, top + 3 * pixels);
        muoRemember.layout(left,top + 3 * pixels,right,top + 4 * pixels);
        muoButtonLogin.layout(left,top + 4 * pixels,right,top + 5 * pixels);
        muoButtonChangePassword.layout(left,top + 5 * pixels,right,top + 6 * pixels);
        muoButtonCancel.layout(left,top + 6 * pixels,right,top + 7 * pixels);




    }

    /**
     * Shows a cancellable dialog whose OK button only dismisses it. The input checks in doLogin
     * call it directly, while the login-failure alerts post it to the main looper.
     */
    public void showAlert(String s)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(muoContext);
        builder.setMessage(s);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Empty app ID or user name stops with an alert before any network call; an empty password is
     * allowed.
     */
    public void doLogin(boolean bChangePassword)
    {
        String loginID=muoCyrorexIDInput.getText().toString();
        String userName=muoLoginInput.getText().toString();
        String password=muoPasswordInput.getText().toString();
        boolean bRemember=muoRemember.isChecked();

        if(loginID.isEmpty())
        {
            showAlert("identyfikator aplikacji nie może być pusty");
            return;
        }

        if(userName.isEmpty())
        {
            showAlert("nazwa użytkownika nie może być pusta");
            return;
        }

        muoNetworkMonitor.reset();
        muoNetworkMonitor.setUser(userName);
        muoNetworkMonitor.setPassword(password);
        muoNetworkMonitor.setAppID(loginID);

        // If the saved data is for the same app ID, its addr entries become the prefixes instead
        // of the ID. For example, saved appid "x" with two addr elements adds those two prefixes
        // and not "x". With no addr elements, the ID itself is added.
        boolean bAddLoginID=true;

        if((muoElementLoginData!=null)&&muoElementLoginData.getAttribute("appid").equals(loginID))
        {
            NodeList nodeList = muoElementLoginData.getElementsByTagName("addr");
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Element e = (Element) nodeList.item(i);
                muoNetworkMonitor.addPrefix(e.getTextContent());
                bAddLoginID=false;
            }
        }

        if(bAddLoginID)
        {
            muoNetworkMonitor.addPrefix(loginID);
        }

        String loginResult="";
        boolean bError=false;

        try
        {
            // Any exception from login is reported as a connection problem.
            loginResult=muoNetworkMonitor.login();
        }
        catch(Exception e)
        {
            bError=true;
        }

        if(!bError)
        {
            // A reply that does not parse to a "login" element is also treated as a connection
            // problem.
            Element xmlDocument=ADNXmlParser.parse(loginResult.getBytes(),loginResult.getBytes().length,"login");
            if(xmlDocument==null)
            {
                bError=true;
            }
            else if(xmlDocument.getAttribute("status").equals("ok"))
            {
                // The sid is stored, the monitor is reset, and the credentials are set again; then
                // the reply's addr elements are added as prefixes.
                muoNetworkMonitor.msSid=xmlDocument.getAttribute("sid");
                muoNetworkMonitor.reset();
                muoNetworkMonitor.setUser(userName);
                muoNetworkMonitor.setPassword(password);
                muoNetworkMonitor.setAppID(loginID);

                NodeList nodeList = xmlDocument.getElementsByTagName("addr");
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Element e = (Element) nodeList.item(i);
                    muoNetworkMonitor.addPrefix(e.getTextContent());
                }

                // The raw login reply is saved, not the form input. The prefill later reads user,
                // password and appid attributes and addr elements from it. An unticked box deletes
                // any saved data.
                if(bRemember)
                {
                    FileOutputStream fileOutputStream=null;
                    try
                    {
                        fileOutputStream = muoContext.openFileOutput("login_data", Context.MODE_PRIVATE);
                        byte [] bytesIn=loginResult.getBytes();
                        fileOutputStream.write(bytesIn,0,bytesIn.length);
                        fileOutputStream.close();
                        fileOutputStream=null;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    muoContext.deleteFile("login_data");
                }

                if(!mbAutoLogin) muoMainActivity.vibrateOnPress();

                // Pinging starts only after the session and prefixes are in place.
                muoNetworkMonitor.mbReadyToPing=true;

                if(bChangePassword)
                {
                    muoMainActivity.openWindow("password");
                }
                else
                {
                    muoMainActivity.openWindow("app/getPanel.php?screen="+xmlDocument.getAttribute("screen"));
                }

            }
            else
            {
                // Any status other than "ok" shows a wrong user name or password alert.
                Handler handler=new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showAlert("błędna nazwa użytkownika lub hasło");
                    }
                });
            }
        }

        if(bError)
        {

            Handler handler=new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showAlert("problem z połączeniem");
                }
            });
        }

    }

    /**
     * Both buttons share doLogin; the flag only picks which window opens after success.
     */
    public void onChangePassword()
    {
        doLogin(true);

    }

    public void onLogin()
    {
        doLogin(false);
    }

}
