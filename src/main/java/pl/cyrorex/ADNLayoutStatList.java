/*
 * Builds a statistics panel: two rows of three mutually exclusive toggle buttons choose a count
 * (1, 12 or 24) and a unit (hours, days or months), a full-width execute button sits under them,
 * and a list fills the space above. Every button reports clicks back through onButtonClicked. That
 * method keeps one checked button per row and redraws both rows. On execute it assembles a chart
 * URL from the checked count, the checked unit and the checked list items, and opens it through
 * the main activity. onLayout reads msScreenID from the element, so a layout pass must happen
 * before execute can build a meaningful URL.
 */
package pl.cyrorex;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;

public class ADNLayoutStatList extends ADNLayout 
{
	/**
	 * First radio group (count, sent as d1); button 01 starts checked, so a d1 value exists before
	 * the user touches the group.
	 */
	ADNViewStatListButton muoViewButton01 = null;
	ADNViewStatListButton muoViewButton12 = null;
	ADNViewStatListButton muoViewButton24 = null;
	
	/**
	 * Second radio group (unit, sent as d2); D starts checked, so the default query is one day's
	 * range.
	 */
	ADNViewStatListButton muoViewButtonH = null;
	ADNViewStatListButton muoViewButtonD = null;
	ADNViewStatListButton muoViewButtonM = null;
	
	/**
	 * The execute button only triggers URL building; the list supplies extra query parameters from
	 * its checked items.
	 */
	ADNViewStatListButton muoViewButtonExec = null;
	ADNViewStatListList muoViewList = null;
	
	ADNLayoutStatList(Context oContext,Element oElement,ADNNetworkMonitor oNetworkMonitor)
	{
		super(oContext,oElement,oNetworkMonitor);
		// Buttons are created with a null element, while the list below receives muoElement.
		muoViewButton01 = new ADNViewStatListButton(muoContext,this,null,muoNetworkMonitor);
		muoViewButton01.msLabel = "1";
		muoViewButton01.mbChecked = true;
		
		muoViewButton12 = new ADNViewStatListButton(muoContext,this,null,muoNetworkMonitor);
		muoViewButton12.msLabel = "12";
		
		muoViewButton24 = new ADNViewStatListButton(muoContext,this,null,muoNetworkMonitor);
		muoViewButton24.msLabel = "24";
		
		muoViewButtonH = new ADNViewStatListButton(muoContext,this,null,muoNetworkMonitor);
		muoViewButtonH.msLabel = "godzin";
		
		muoViewButtonD = new ADNViewStatListButton(muoContext,this,null,muoNetworkMonitor);
		muoViewButtonD.msLabel = "dni";
		muoViewButtonD.mbChecked = true;
		
		muoViewButtonM = new ADNViewStatListButton(muoContext,this,null,muoNetworkMonitor);
		muoViewButtonM.msLabel = "miesięcy";
		
		muoViewButtonExec = new ADNViewStatListButton(muoContext,this,null,muoNetworkMonitor);
		muoViewButtonExec.msLabel = "URUCHOM";
		
		muoViewList = new ADNViewStatListList(muoContext,this,muoElement,muoNetworkMonitor);
		
		
		// Views are added in this order, but their positions come entirely from onLayout, not from
		// the add order.
		addView(muoViewButton01);
		addView(muoViewButton12);
		addView(muoViewButton24);
		
		addView(muoViewButtonH);
		addView(muoViewButtonD);
		addView(muoViewButtonM);
		
		addView(muoViewButtonExec);
		addView(muoViewList);
	}
	/**
	 * Each row is handled independently: a click in one row never changes the other row's state,
	 * yet both rows are redrawn on every click, including execute clicks.
	 */
	public void onButtonClicked(ADNViewStatListButton oButton)
	{
		if(oButton.equals(muoViewButton01))
		{
			muoViewButton01.mbChecked = true;
			muoViewButton12.mbChecked = false;
			muoViewButton24.mbChecked = false;
		}
		else if(oButton.equals(muoViewButton12))
		{
			muoViewButton01.mbChecked = false;
			muoViewButton12.mbChecked = true;
			muoViewButton24.mbChecked = false;
		}
		else if(oButton.equals(muoViewButton24))
		{
			muoViewButton01.mbChecked = false;
			muoViewButton12.mbChecked = false;
			muoViewButton24.mbChecked = true;
		}
		
		muoViewButton01.draw();
		muoViewButton12.draw();
		muoViewButton24.draw();
		
		if(oButton.equals(muoViewButtonH))
		{
			muoViewButtonH.mbChecked = true;
			muoViewButtonD.mbChecked = false;
			muoViewButtonM.mbChecked = false;
		}
		else if(oButton.equals(muoViewButtonD))
		{
			muoViewButtonH.mbChecked = false;
			muoViewButtonD.mbChecked = true;
			muoViewButtonM.mbChecked = false;
		}
		else if(oButton.equals(muoViewButtonM))
		{
			muoViewButtonH.mbChecked = false;
			muoViewButtonD.mbChecked = false;
			muoViewButtonM.mbChecked = true;
		}
		
		muoViewButtonH.draw();
		muoViewButtonD.draw();
		muoViewButtonM.draw();
		
		if(oButton.equals(muoViewButtonExec))
		{
			// Example: with screen "5", 12 and days checked, and list items with ids "a" and "b"
			// checked, the result is "app/getPanel.php?screen=5&chart&d1=12&d2=days&a&b".
			String msURL = "app/getPanel.php?screen=" + msScreenID + "&chart";
			if(muoViewButton01.mbChecked)
			{
				msURL += "&d1=1";
			}
			else if(muoViewButton12.mbChecked)
			{
				msURL += "&d1=12";
			}
			else if(muoViewButton24.mbChecked)
			{
				msURL += "&d1=24";
			}
			
			if(muoViewButtonH.mbChecked)
			{
				msURL += "&d2=hours";
			}
			else if(muoViewButtonD.mbChecked)
			{
				msURL += "&d2=days";
			}
			else if(muoViewButtonM.mbChecked)
			{
				msURL += "&d2=months";
			}
			
			// Each checked item's msId is appended as a bare parameter, in list order.
			for(int i = 0;i < muoViewList.mauoItems.size();i++)
			{
				ADNViewStatListList.SelectedItem oItem = muoViewList.mauoItems.get(i);
				if(oItem.mbChecked)
				{
					msURL += "&" + oItem.msId;
				}
			}
			
			Log.d("cyrorex","onClick:" + msURL);
			
			muoMainActivity.vibrateOnPress();
			muoMainActivity.openWindow(msURL);
		}
	}
	
	@Override
	protected void onLayout(boolean changed,int iLeft,int iTop, int iRight, int iBottom)
	{
		super.onLayout(changed, iLeft, iTop, iRight, iBottom);
		Log.d("aidondebug","ADNLayoutStatList:onLayout:" + changed + "," + iLeft + "," + iTop + "," + iRight + "," + iBottom);
		// The screen id is re-read on every layout pass, so attribute changes are picked up the
		// next time the view is laid out.
		msScreenID = muoElement.getAttribute("screen");
		// Worked example: width 300 gives fW=100; if rescale(1.0) yields 40 and bottom is 500, fY
		// starts at 380, so row one spans 380–420, row two 420–460 and execute 460–500.
		float fW = (muoPosition.width()) / 3.0f;
		int iH = (int)rescale(1.0);
		float fY = muoPosition.bottom - iH*3.0f;
		muoViewButton01.layout((int)(muoPosition.left + fW*0.0f),(int)fY,(int)(muoPosition.left + fW*1.0f),(int)(fY+iH));
		muoViewButton12.layout((int)(muoPosition.left + fW*1.0f),(int)fY,(int)(muoPosition.left + fW*2.0f),(int)(fY+iH));
		muoViewButton24.layout((int)(muoPosition.left + fW*2.0f),(int)fY,(int)(muoPosition.left + fW*3.0f),(int)(fY+iH));
				
		fY += iH;
		muoViewButtonH.layout((int)(muoPosition.left + fW*0.0f),(int)fY,(int)(muoPosition.left + fW*1.0f),(int)(fY+iH));
		muoViewButtonD.layout((int)(muoPosition.left + fW*1.0f),(int)fY,(int)(muoPosition.left + fW*2.0f),(int)(fY+iH));
		muoViewButtonM.layout((int)(muoPosition.left + fW*2.0f),(int)fY,(int)(muoPosition.left + fW*3.0f),(int)(fY+iH));
		
		fY += iH;
		muoViewButtonExec.layout((int)(muoPosition.left),(int)fY,(int)(muoPosition.right),(int)(fY+iH));
		
		// The list takes everything from the top down to where the three button rows begin.
		muoViewList.layout((int)(muoPosition.left),(int)(muoPosition.top),(int)(muoPosition.right),(int)(muoPosition.bottom - iH*3.0f));
		
		// Each child is redrawn immediately after its new bounds are set.
		muoViewList.draw();
		muoViewButton01.draw();
		muoViewButton12.draw();
		muoViewButton24.draw();
		
		muoViewButtonH.draw();
		muoViewButtonD.draw();
		muoViewButtonM.draw();
		muoViewButtonExec.draw();
	}
}
