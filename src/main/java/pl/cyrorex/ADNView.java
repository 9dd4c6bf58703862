/*
 * Base for the panel's drawn widgets: a TextureView that holds the XML element it shows, its
 * parent layout, the activity and a network monitor, and acts as its own surface listener.
 * update() stores a new element and calls draw(), which is empty here and overridden by subclasses
 * such as the button. layout() records a client rectangle with its origin at zero and a screen
 * rectangle. A progress indicator borrowed from the parent by showPB() is pinned to a 64-pixel
 * square at the view's top-left corner until hidePB() hands it back.
 */
package pl.cyrorex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.widget.ProgressBar;

import org.w3c.dom.Element;

public class ADNView extends TextureView implements TextureView.SurfaceTextureListener {
    protected RectF muoPositionClient = null;
    protected RectF muoPositionScreen = null;
    protected ADNLayout muoLayoutParent = null;
    protected ProgressBar muoPB = null;
    protected Element muoElement = null;
    protected Context muoContext = null;
    protected MainActivity muoMainActivity = null;
    protected ADNNetworkMonitor muoNetworkMonitor = null;

    ADNView(Context context, ADNLayout oParentLayout, Element oElement, ADNNetworkMonitor oMonitor) {
        super(context);
        setSurfaceTextureListener(this);
        muoLayoutParent = oParentLayout;
        muoElement = oElement;
        muoContext = context;
        // The cast requires the context to be a MainActivity; any other context throws
        // ClassCastException here.
        muoMainActivity = (MainActivity)context;
        muoNetworkMonitor = oMonitor;
    }

    void draw() {
    }

    public void update(Element oElement) {

        muoElement = oElement;
        draw();
    }

    /**
     * Desired sizes default to 0 here; subclasses derive theirs from the parent layout's
     * rescale().
     */
    public int getDesWidth() {
        return 0;
    }
    public int getDesHeight() {
        return 0;
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);

        // For example, layout(100, 50, 300, 250) gives client (0,0,200,200) and screen
        // (100,50,300,250); subclasses draw in the client rect.
        muoPositionClient = new RectF(0, 0, right-left, bottom-top);
        muoPositionScreen = new RectF(left, top, right, bottom);
        if(muoPB != null)
            muoPB.layout((int) muoPositionScreen.left, (int) muoPositionScreen.top, (int) muoPositionScreen.left+64, (int) muoPositionScreen.top+64);
    }

    boolean handleMotionEvent(float x, float y, int action)  {
        return true;
    }

    protected void showPB() {
        // The null test keeps a second indicator from being borrowed while one is held.
        if(muoPB == null && muoLayoutParent != null) {
            muoPB = muoLayoutParent.getProgressBar();
            muoPB.layout((int) muoPositionScreen.left, (int) muoPositionScreen.top, (int) muoPositionScreen.left+64, (int) muoPositionScreen.top+64);
        }
    }

    protected void hidePB() {
        if(muoPB != null && muoLayoutParent != null) {
            muoLayoutParent.releaseProgressBar(muoPB);
            muoPB = null;
        }
    }

    public void release() {
    }

    public void drawBackground(Canvas oCV)
    {
        Rect oRect;
        // The view's bounds in its parent's coordinates, not the client rect, go to the parent's
        // background painter.
        oRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        muoLayoutParent.drawBackground(oRect, oCV);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets TextureView release the SurfaceTexture; the views only draw on it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {

    }
}
