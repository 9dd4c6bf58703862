/*
 * Hosts one full-screen layout at a time and swaps it as the user navigates. onCreate decodes
 * shared bitmaps, installs process-wide HTTPS defaults, creates the network monitor and opens the
 * login screen. The two openWindow overloads build the next layout, either from a key string or
 * from the "type" attribute of an XML menu element. Each releases the previous layout and posts
 * setContentView to the main looper. Only string keys go onto a history list, which onBackPressed
 * pops to go back; the process ends when no earlier entry remains.
 */
package pl.cyrorex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.w3c.dom.Element;

public class MainActivity extends AppCompatActivity
{
	/**
	 * The screen currently shown; it is released before each replacement, so only one layout is
	 * kept at a time.
	 */
	ADNLayout muoViewGroup = null;
	ADNNetworkMonitor muoNetworkMonitor = null;
	/**
	 * Navigation stack of keys passed to openWindow(String); screens opened from XML menu elements
	 * are not recorded here.
	 */
	List<String> mauoHistory = new ArrayList<>();
	/**
	 * True only until the first openWindow call finishes; it is passed to the first login layout
	 * built.
	 */
	boolean mbLoginWindow = true;
	long mlAppVersion = 1L;

	/**
	 * Decoded once in onCreate and not reassigned afterwards in this class.
	 */
	Bitmap muob_tlo_on = null;
	Bitmap muob_tlo_off = null;
	Bitmap muob_tlo_warn = null;
	Bitmap muob_logo = null;
	Bitmap muob_kreska = null;
	Bitmap muob_background = null;
	Bitmap muob_check_icon = null;
	Bitmap muob_camera_icon = null;
	Bitmap muob_play_icon = null;
	Bitmap muob_pause_icon = null;
	Bitmap muob_progressbar_pasek = null;
	Bitmap muob_progressbar_suwak = null;

	public int	miTaskCount	= 0;


	// Accepts any server certificate; host names are limited to the vendor domain and private networks
	private void		trustEveryone()
	{
		try
		{
			// Installed as HttpsURLConnection defaults, so the verifier and socket factory apply
			// to every such connection opened afterwards in the process.
			HttpsURLConnection.setDefaultHostnameVerifier
				(
					new HostnameVerifier()
					{
						@Override
						public
						boolean
						verify(String hostname, SSLSession session)
						{
							return hostname.endsWith(".vendor.example") || hostname.startsWith("192.168.") || hostname.startsWith("172.16.") || hostname.startsWith("10.");
						}
					}
				);

			// If getInstance or init throws, the exception is printed and the socket factory
			// default is left as it was.
			SSLContext ctx = SSLContext.getInstance("TLS");

			ctx.init
				(
					null,
					new X509TrustManager[]{ new X509TrustManager()
						{
							@Override
							public
							void
							checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
							{
							}

							@Override
							public
							void
							checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
							{
							}

							@Override
							public
							X509Certificate[]
							getAcceptedIssuers()
							{
								return new X509Certificate[0];
							}
						}
					},
					new SecureRandom()
				);

			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		}
		catch (Exception ex)
			{ ex.printStackTrace(); }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("vendordebug", "APP START");

		muob_tlo_warn = BitmapFactory.decodeResource(getResources(), R.drawable.prostokat_tlo_warn);
		muob_tlo_on = BitmapFactory.decodeResource(getResources(), R.drawable.prostokat_tlo_on);
		muob_tlo_off = BitmapFactory.decodeResource(getResources(), R.drawable.prostokat_tlo_off);
		muob_logo = BitmapFactory.decodeResource(getResources(), R.drawable.mini_logo);
		muob_kreska = BitmapFactory.decodeResource(getResources(), R.drawable.kreska);
		muob_background = BitmapFactory.decodeResource(getResources(), R.drawable.tlo);
		muob_check_icon = BitmapFactory.decodeResource(getResources(), R.drawable.check_icon);
		muob_camera_icon = BitmapFactory.decodeResource(getResources(), R.drawable.przegladaj_wideo_off);
		muob_play_icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_play);
		muob_pause_icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_pause);
		muob_progressbar_pasek = BitmapFactory.decodeResource(getResources(), R.drawable.progressbar_pasek);
		muob_progressbar_suwak = BitmapFactory.decodeResource(getResources(), R.drawable.progressbar_suwak);

		// Runs before the network monitor is created, so HTTPS connections made through
		// HttpsURLConnection from then on use these defaults.
		trustEveryone();

		getSupportActionBar().hide();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		muoNetworkMonitor = new ADNNetworkMonitor();
		muoNetworkMonitor.run();

		openWindow("login");
	}

	public long getAppVersion()
	{
		return mlAppVersion;
	}

	public void openWindow(String str_url)
	{
		// The key is recorded before the layout is built, so repeated requests for the same screen
		// each add an entry.
		mauoHistory.add(str_url);

		if (muoViewGroup != null)
		{
			muoViewGroup.release();
			muoViewGroup = null;
		}

		// "login" and "password" select dedicated layouts; any other string is handed to the
		// loading layout as its URL.
		if (str_url == "login")
			muoViewGroup = new ADNLayoutLogin(this, null, muoNetworkMonitor, mbLoginWindow);
		else if (str_url == "password")
			muoViewGroup = new ADNLayoutChangePassword(this, null, muoNetworkMonitor);
		else
			muoViewGroup = new ADNLayoutLoading(this, str_url, muoNetworkMonitor);

		mbLoginWindow = false;
		// Posting lets callers on other threads switch screens. The runnable reads muoViewGroup
		// when it runs, so if openWindow is called again before then, the newer layout is the one
		// shown.
		new Handler(Looper.getMainLooper()).post(new Runnable()
			{ public void run() { setContentView(muoViewGroup); } });
	}

	public boolean
	isPaused()
	{
		// Reports true when the device is not interactive, such as with the screen off, rather
		// than when the activity is paused.
		PowerManager power_manager = (PowerManager)getSystemService(Context.POWER_SERVICE);

		return !power_manager.isInteractive();
	}

	public void
	openWindow(Element txml_menu_item)
	{
		ADNLayout layout = null;

		// A missing or unknown type falls through to the button menu layout, because getAttribute
		// returns an empty string for an absent attribute.
		if (txml_menu_item.getAttribute("type").equals("log"))
			layout = new ADNLayoutLog(this, txml_menu_item, muoNetworkMonitor);
		else if (txml_menu_item.getAttribute("type").equals("stats"))
			layout = new ADNLayoutStatList(this, txml_menu_item, muoNetworkMonitor);
		else if (txml_menu_item.getAttribute("type").equals("charts"))
			layout = new ADNLayoutStatCharts(this, txml_menu_item, muoNetworkMonitor);
		else if (txml_menu_item.getAttribute("type").equals("mon_browse"))
			layout = new ADNLayoutRecordBrowse(this, txml_menu_item, muoNetworkMonitor);
		else if (txml_menu_item.getAttribute("type").equals("mon_watch"))
			layout = new ADNLayoutRecordWatch(this, txml_menu_item, muoNetworkMonitor);
		else
			layout = new ADNLayoutButtons(this, txml_menu_item, muoNetworkMonitor);

		if (layout != null)
		{
			if (muoViewGroup != null)
			{
				muoViewGroup.release();
				muoViewGroup = null;
			}

			muoViewGroup = layout;
			mbLoginWindow = false;
			new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { setContentView(muoViewGroup); } });
		}
	}

	public void
	vibrateOnPress()
	{
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 25 milliseconds.
		vibrator.vibrate(25);
	}

	public void
	suicide()
	{
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

	@Override
	public void
	onBackPressed()
	{
		// In demo mode, back from the second screen exits instead of returning to the first one.
		if (isDemo() == true && mauoHistory.size() == 2)
		{
			suicide();
			return;
		}

		vibrateOnPress();

		if (mauoHistory.size() > 1)
		{
			Log.d("vendor", "onBackPressed");

			// For history [login, A, B], prev is A. Removing two entries leaves [login], and
			// openWindow(A) then adds A back, giving [login, A].
			String str_prev = mauoHistory.get(mauoHistory.size() - 2);

			mauoHistory.remove(mauoHistory.size() - 1);
			mauoHistory.remove(mauoHistory.size() - 1);

			openWindow(str_prev);
		}
		else
		{
			suicide();
		}
	}

	/**
	 * Returns false here, so the demo branch in onBackPressed is not taken by this class.
	 */
	public boolean isDemo()
	{
		return false;
	}
}
