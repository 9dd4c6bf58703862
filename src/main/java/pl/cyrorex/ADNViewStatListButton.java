package pl.cyrorex;

import android.content.Context;

import org.w3c.dom.Element;

/**
 * Obsluga przycisku listy statystyk
 */

public class ADNViewStatListButton extends ADNViewLogButton {

    /**
     * The parent must be an ADNLayoutStatList. onClicked casts to it, and any other parent throws
     * ClassCastException.
     */
    ADNViewStatListButton(Context context, ADNLayout oParent, Element element, ADNNetworkMonitor oMonitor) {
        super(context, oParent, element, oMonitor);

    }

    /**
     * Kliknieto na przycisk - przekazanie
     * zdarzenia do layoutu listy statystyk
     */
    @Override
    public void onClicked(){
        ((ADNLayoutStatList)muoLayoutParent).onButtonClicked(this);
    }

}
