/*
 * Keeps the user credentials and one ADNNetworkPing per server host. Once mbReadyToPing is true,
 * doInBackground pings every host every 3 s. isOnline and getPrefix use the first host, in add
 * order, whose last request succeeded, and buildUrl turns relative paths into full URLs with
 * authentication added. login sends the login request to all hosts and returns the first non-empty
 * reply.
 */
package pl.cyrorex;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ADNNetworkMonitor extends AsyncTask<Void, Void, Void>
{
	List<ADNNetworkPing> mauoPingers = new ArrayList<ADNNetworkPing>();
	String msUser = "";
	String msPassword = "";
	String msAppID = "";
	String msSid = "";
	/**
	 * While false, the background loop idles in 100 ms steps and no pings are sent.
	 */
	boolean mbReadyToPing = false;
	
	ADNNetworkMonitor()
	{
		
	}
	public void setUser(String msUser)
	{
		this.msUser = msUser;
	}
	public void setPassword(String msPassword)
	{
		this.msPassword = msPassword;
	}
	public void setAppID(String msAppID)
	{
		this.msAppID = msAppID;
	}
	public boolean changePassword(String sNewPassword)
	{
		return false;
	}
	public void reset()
	{
		mauoPingers.clear();
	}
	/**
	 * Polls every 100 ms, up to 100 times (about 10 s), and returns the first non-empty string any
	 * host holds. It returns "" on timeout or interrupt.
	 */
	public String login()
	{
		for(int i = 0;i < mauoPingers.size();i++)
		{
			try 
			{
				mauoPingers.get(i).download("app/login.php?"
						+ "user=" + URLEncoder.encode(msUser,"UTF-8")
						+ "&password=" + URLEncoder.encode(msPassword,"UTF-8")
						+ "&appid=" + URLEncoder.encode(msAppID,"UTF-8"));
			} 
			catch (UnsupportedEncodingException e) 
			{
			}
		}
		
		// 10s waiting
		for(int i = 0;i < 100;i++)
		{
			for(int j = 0;j < mauoPingers.size();j++)
			{
				String msData = mauoPingers.get(j).getString();
				if(!msData.isEmpty())
				{
					return msData;
				}
			}
		    try
		    {
		    	Thread.sleep(100);
		    }
		    catch (InterruptedException e)
		    {
		    	break;
		    }
		}
		return "";
	}
	String buildUrl(String msUrl)
	{
		try 
		{
			if(msSid.isEmpty())
			{
				return getPrefix() + msUrl + "&user=" + URLEncoder.encode(msUser,"UTF-8") + "&password=" + URLEncoder.encode(msPassword,"UTF-8");
			}
			else
			{
				return getPrefix() + msUrl + "&sid=" + URLEncoder.encode(msSid,"UTF-8");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}
	public void addPrefix(String msURLPrefix)
	{
		ADNNetworkPing oPinger = new ADNNetworkPing(msURLPrefix);
		mauoPingers.add(oPinger);
	}
    /**
     * Uses the thread pool so this endless loop does not block AsyncTasks queued on the default
     * serial executor.
     */
    protected Void run()
    {
    	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }
    
    public boolean isOnline()
    {
    	for(int i = 0;i < mauoPingers.size();i++)
    	{
    		if(mauoPingers.get(i).isOnline())
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    public String getPrefix()
    {
    	for(int i = 0;i < mauoPingers.size();i++)
    	{
    		if(mauoPingers.get(i).isOnline())
    		{
    			return mauoPingers.get(i).getPrefix();
    		}
    	}
    	
    	return "";
    }
    
    /**
     * The loop ends only when the thread is interrupted during a sleep.
     */
    @Override
    protected Void doInBackground(Void... params)
    {
	    while(true)
	    {
		    try
		    {
		    	if(!mbReadyToPing)
		    	{
		    		Thread.sleep(100);
		    		continue;
		    	}
		    	
		    	for(int i = 0;i < mauoPingers.size();i++)
		    	{
		    		mauoPingers.get(i).ping();
		    	}
				Thread.sleep(3000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
	    }
		return null;
    }
}
