/*
 * Wraps one ADNViewStatCharts view built from the same DOM element. On each layout it sizes the
 * view to the base layout's muoPosition rectangle and redraws it.
 */
package pl.cyrorex;

import android.content.Context;

import org.w3c.dom.Element;

public class ADNLayoutStatCharts extends ADNLayout
{
    ADNViewStatCharts muoViewChart=null;

    ADNLayoutStatCharts(Context context, Element domElement, ADNNetworkMonitor nm)
    {
        super(context, domElement, nm);
        muoViewChart=new ADNViewStatCharts(muoContext,this,domElement,muoNetworkMonitor);
        addView(muoViewChart);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed,l,t,r,b);
        muoViewChart.layout((int)muoPosition.left,(int)(muoPosition.top),(int)(muoPosition.right),(int)(muoPosition.bottom));
        muoViewChart.draw();
    }

}
