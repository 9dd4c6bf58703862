package pl.cyrorex;

public class ADNNetworkPing implements ADNXhrCallback
{
	String msPrefix = "";
	String msData = "";
	ADNXhr muoXHR = null;
	boolean mbOnline = false;
	long mlPingTime = 0;
	ADNNetworkPing(String msPrefix)
	{
		this.msPrefix = msPrefix;
	}
	String getString()
	{
		return msData;
	}
	public void download(String msUrl)
	{
		muoXHR = new ADNXhr();
		String msDownloadUrl = "https://" + msPrefix + "/" + msUrl;
	    muoXHR.download(msDownloadUrl,this);
	}
	public boolean isOnline()
	{
		return mbOnline;
	}
	public String getPrefix()
	{
		return "https://" + msPrefix + "/";
	}
	/**
	 * Cancels the request still in flight before starting a new one, so each host has at most one
	 * outstanding request.
	 */
	public void ping()
	{
		mlPingTime = System.currentTimeMillis();
		
		if(muoXHR != null)
		{
			muoXHR.cancel(true);
			muoXHR = null;				
		}
		muoXHR = new ADNXhr();
		String msDownloadUrl = getPrefix() + "app/ping.php";
	    muoXHR.download(msDownloadUrl,this);
	}
	@Override
	public void onXHRError()
	{
		if(muoXHR != null)
		{
			muoXHR.cancel(true);
	    	muoXHR = null;		
		}
		mbOnline = false;
	}
	@Override
	public void onXHRClose(byte[] abData,int iLength)
	{
		mbOnline = true;
		// The bytes are decoded with the platform default charset; the result is what login polls
		// through getString.
		msData = new String(abData,0,iLength);
		muoXHR.cancel(true);
	    muoXHR = null;	
	}
	@Override
	public void onXHRData(byte[] abData,int iOffset,int iLength)
	{
	}			
}
