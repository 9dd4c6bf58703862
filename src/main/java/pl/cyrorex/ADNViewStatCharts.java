/*
 * Reads chart series from the XML element, where each "chart" has "descr" and "data" children
 * carrying "date" and "value". The data is merged into date columns sorted by their date string,
 * with one value per series per column, and the min and max of each series are tracked.
 * drawContext draws one polyline per series, scaled between that series' own min and max, below a
 * legend. The legend shows the date of the column under a vertical cursor and each series' latest
 * value at or before that column. Touches move the cursor and redraw. The constructor runs
 * createContext once, and drawing depends on the min and max it fills.
 */
package pl.cyrorex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * View służący do wygenerowania wykresów
 */

public class ADNViewStatCharts extends ADNView {

    /**
     * Columns are kept in ascending order by String.compareTo of their dates, so the order follows
     * time only for fixed-width date strings.
     */
    private ArrayList<AxisXEntry> mauoDates = new ArrayList<>();          //Na OX
    /**
     * Keyed by chart description and widened by each value added.
     */
    private HashMap<String, Float> mhmChartMax=new HashMap<>();            //Max w wykresie
    private HashMap<String, Float> mhmChartMin=new HashMap<>();            //Min w wykresie
    /**
     * -1 means the cursor has not been placed yet; the first drawContext puts it at the horizontal
     * centre.
     */
    private float mfCursor = -1;

    private class AxisYEntry {
        public String msChartDescr = ""; //Opis wykresu
        public float mfValue = 0;             //Wartość
    }

    private class AxisXEntry {
        String msDate = "";	                  //Data i czas dla danej czesci wykresu
        public ArrayList<AxisYEntry> mauoValues = new ArrayList<>();	//Wartości kolejnych wykresów
    }

    ADNViewStatCharts(Context context, ADNLayout parent, Element element, ADNNetworkMonitor oMonitor) {
        super(context, parent, element, oMonitor);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleMotionEvent(event.getX(), event.getY(), event.getAction());
            }
        });
        createContext();
    }

    /**
     * Parses with Float.valueOf, which throws NumberFormatException on non-numeric text. If the
     * same series and date come twice, the column keeps the later value, but the min and max still
     * include the earlier one.
     */
    private void addChartValue(String sChartDescr,String sDate,String sValue)
    {
        float fValue=Float.valueOf(sValue);
        //wyliczanie maksimow wartosci
        if(mhmChartMax.get(sChartDescr)==null) {
            mhmChartMax.put(sChartDescr,fValue);
        }else {
            if(mhmChartMax.get(sChartDescr) < fValue) {
                mhmChartMax.put(sChartDescr,fValue);
            }
        }

        if(mhmChartMin.get(sChartDescr)==null) {
            mhmChartMin.put(sChartDescr,fValue);
        }else {
            if(mhmChartMin.get(sChartDescr) > fValue) {
                mhmChartMin.put(sChartDescr,fValue);
            }
        }

        AxisXEntry oAxisXEntry = null;
        // Linear search for a column with exactly this date string.
        for(int nI = 0; nI < mauoDates.size(); nI++){
            if(mauoDates.get(nI).msDate.equals(sDate)){
                oAxisXEntry = mauoDates.get(nI);
                break;
            }
        }
        if(oAxisXEntry==null) {//Data jeszcze nie istnieje - wtedy dodaj
            oAxisXEntry = new AxisXEntry();
            oAxisXEntry.msDate = sDate;

            //dodawanie w sposob posortowany do data
            int nIndex = 0;
            // Inserts before the first later date. With existing dates "A1" and "A3", "A2" goes to
            // index 1. After an insert, the break leaves nIndex below the grown size, so the
            // append below is skipped.
            for(; nIndex < mauoDates.size(); nIndex++) {
                if (mauoDates.get(nIndex).msDate.compareTo(sDate) > 0) {
                    mauoDates.add(nIndex,oAxisXEntry);
                    break;
                }
            }
            // The loop ran to the end without inserting, so this date sorts last.
            if(nIndex == mauoDates.size()) {
                mauoDates.add(oAxisXEntry);
            }
        }
        AxisYEntry oAxisYEntry = null;

        // An existing value of this series in the column is overwritten.
        for(int nI = 0; nI < oAxisXEntry.mauoValues.size(); nI++){
            if(oAxisXEntry.mauoValues.get(nI).msChartDescr.equals(sChartDescr)){
                oAxisYEntry = oAxisXEntry.mauoValues.get(nI);
                oAxisYEntry.mfValue=fValue;
                break;
            }
        }

        if(oAxisYEntry == null) {
            oAxisYEntry = new AxisYEntry();
            oAxisYEntry.msChartDescr = sChartDescr;
            oAxisYEntry.mfValue = Float.valueOf(sValue);
            oAxisXEntry.mauoValues.add(oAxisYEntry);
        }

    }

    /**
     * Two chart elements with the same descr merge into one series, since all the maps and lookups
     * key on descr.
     */
    public void createContext() {						//wczytywanie danych wykresow z elementu XML


        NodeList aChartItems =muoElement.getElementsByTagName("chart");
        Element eChartItems;
        Element eChartDataItems;


        int nI=0,nJ=0;

        for(nI = 0; nI < aChartItems.getLength(); nI++){
            eChartItems = (Element)aChartItems.item(nI);
            String sChartDescr = eChartItems.getAttribute("descr");

            NodeList aChartDataItems = eChartItems.getElementsByTagName("data");
            for(nJ = 0; nJ < aChartDataItems.getLength(); nJ++){
                eChartDataItems = (Element)aChartDataItems.item(nJ);
                String sDate = eChartDataItems.getAttribute("date");
                String sValue = eChartDataItems.getAttribute("value");
                addChartValue(sChartDescr,sDate,sValue);
            }

        }


    }

    public void drawContext(Canvas canvas)					//generowanie wykresów
    {

        // Same font-size formula as the list view: a third of 0.7 rescaled units.
        int nSizeFont = (int)muoLayoutParent.rescale(0.7)/3;
        float vectorSizeX = getWidth();
        float vectorSizeY = getHeight();
        float vectorStartX = 0;
        float vectorStartY = 0;

        Paint paint = new Paint();

        String line_color_default="#FF6600,#FCD202,#B0DE09,#0D8ECF,#2A0CD0,#CD0D74,#CC0000,#00CC00,#0000CC,#DDDDDD,#999999,#333333,#990000";
        String[] line_colors_split = line_color_default.split(",");

        if(mfCursor == -1){
            mfCursor = vectorSizeX/2;
        }

        // Columns are evenly spaced by index. At 800 px with 10 dates the step is 80, so the last
        // point sits at 720.
        float stepX = vectorSizeX / mauoDates.size();

        NodeList aChartItems = muoElement.getElementsByTagName("chart");

        // miejsce na legende nad wykresami
        float fLegendHeight = (aChartItems.getLength()+2)*nSizeFont;
        vectorSizeY -= fLegendHeight;

        for(int nI = 0; nI < aChartItems.getLength(); nI++) {
            String sChartDescr = ((Element) aChartItems.item(nI)).getAttribute("descr");

            // Colours are picked by series index modulo 12, so the legend swatch and the line of a
            // series match.
            String line_color = line_colors_split[nI % 12];

            float yChartMin = mhmChartMin.get(sChartDescr);
            float yChartMax = mhmChartMax.get(sChartDescr);
            // Min maps to the plot bottom and max to its top. Height 400 with min 10 and max 50
            // gives 10 px per unit, so value 30 is drawn at 400 - 200 + 100 = 300 when the legend
            // takes 100.
            // Equal min and max (one point, or a flat series) draw the line along the plot bottom.
            float stepY = yChartMax > yChartMin ? vectorSizeY / (yChartMax-yChartMin) : 0;

            paint = new Paint();
            Path path = new Path();
            float fProcValue = 0;
            paint.setColor(Color.parseColor(line_color));

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);

            boolean bFirst = true;
            // Columns without this series are skipped, so the path joins its neighbouring points
            // directly.
            for(int nJ = 0; nJ < mauoDates.size(); nJ++){
                for(int nK = 0; nK < mauoDates.get(nJ).mauoValues.size(); nK++){
                    if(mauoDates.get(nJ).mauoValues.get(nK).msChartDescr.equals(sChartDescr)){
                        fProcValue = mauoDates.get(nJ).mauoValues.get(nK).mfValue;
                        float fX = vectorStartX + nJ*stepX;
                        float fY = vectorStartY + vectorSizeY-(fProcValue-yChartMin) * stepY+fLegendHeight;
                        // The first point found starts the path with moveTo, and each later point
                        // extends it with lineTo.
                        if(bFirst) {
                            path.moveTo(fX,fY);
                            bFirst = false;
                        }else {
                            path.lineTo(fX,fY);
                        }
                    }
                }
            }
            canvas.drawPath(path, paint);
        }

        if(mauoDates.size()>0) {
            // The cursor's fraction of the width picks the date: 400 of 800 with 10 dates gives 5.
            // At the right edge this gives 10, which is clamped to 9; left of the view it is 0.
            int nAxis = (int) (mauoDates.size()*(mfCursor/vectorSizeX));
            if(nAxis >= mauoDates.size())
                nAxis = mauoDates.size()-1;
            if(nAxis < 0)
                nAxis = 0;

            String sTime = mauoDates.get(nAxis).msDate;
            // The date string is split into groups of 4, 2 and 2 characters joined by dashes, then
            // 2 and 2 joined by a colon. substring throws if the string is shorter than 12
            // characters.
            sTime = sTime.substring(0, 4) + "-" + sTime.substring(4, 6) + "-" + sTime.substring(6, 8) + " " + sTime.substring(8, 10) + ":" + sTime.substring(10, 12);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1);
            paint.setTextSize(nSizeFont);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

            float fHeight = 0;
            float fTextHeight = nSizeFont;

            fHeight+=fTextHeight;
            // Text starts at x = font size + 20, leaving room for the colour swatch at the left.
            canvas.drawText(sTime, nSizeFont+20,  fHeight, paint);

            for(int nI = 0; nI < aChartItems.getLength(); nI++) {
                fHeight+=fTextHeight;
                String sChartDescr = ((Element) aChartItems.item(nI)).getAttribute("descr");
                paint.setColor(Color.parseColor(line_colors_split[nI % 12]));
                int nOffset = (int)(nSizeFont * 0.2);
                // Square swatch in the series colour, nudged down by 20% of the font size.
                canvas.drawRect(0, fHeight + nOffset,  nSizeFont-2, fHeight + nSizeFont + nOffset, paint);
                paint.setColor(Color.WHITE);

                // ostatnia znana wartosc wykresu w miejscu kursora lub przed nim
                boolean bWriteOutSide=false;
                int nTmpAxis = nAxis;
                for (; nTmpAxis >= 0 && !bWriteOutSide; nTmpAxis--){

                    for(int nJ = 0; nJ < mauoDates.get(nTmpAxis).mauoValues.size(); nJ++){
                        if(mauoDates.get(nTmpAxis).mauoValues.get(nJ).msChartDescr.equals(sChartDescr)){
                            sChartDescr += ":" + mauoDates.get(nTmpAxis).mauoValues.get(nJ).mfValue;
                            bWriteOutSide = true;
                        }
                    }

                }
                canvas.drawText(sChartDescr, nSizeFont+20,  fHeight+fTextHeight, paint);

            }

            // The cursor line starts below the legend plus two font heights and spans the plot
            // height.
            vectorStartY += fLegendHeight+nSizeFont*2;
            Paint oPaint = new Paint();
            oPaint.setColor(Color.WHITE);
            oPaint.setStyle(Paint.Style.STROKE);
            oPaint.setStrokeWidth(4);
            canvas.drawLine(mfCursor,vectorStartY,mfCursor,vectorStartY+vectorSizeY,oPaint);
        }


    }

    @Override
    boolean handleMotionEvent(float fX, float fY, int mode)
    {

        // Down, up and move all place the cursor at the touch's x and redraw.
        if (mode == MotionEvent.ACTION_DOWN) {
            mfCursor = fX;
            draw();
        }
        if (mode == MotionEvent.ACTION_UP) {
            mfCursor = fX;
            draw();
        }
        if (mode == MotionEvent.ACTION_MOVE) {
            mfCursor = fX;
            draw();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        // First render, once the surface exists to lock a canvas on.
        draw();
    }

    @Override
    protected void draw() {
        // lockCanvas returns null while no surface is available. The early returns below still
        // unlock and post the canvas, so it is never left locked.
        Canvas canvas = lockCanvas(null);
        if (canvas == null) return;

        if(muoPositionClient == null) { unlockCanvasAndPost(canvas); return; }
        if(muoElement == null) { unlockCanvasAndPost(canvas); return; }

        drawBackground(canvas);
        drawContext(canvas);

        unlockCanvasAndPost(canvas);
    }

}
