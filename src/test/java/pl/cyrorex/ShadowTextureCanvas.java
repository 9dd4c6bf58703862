package pl.cyrorex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

/**
 * The host's part that Robolectric lacks: a TextureView's surface. lockCanvas gives a bitmap canvas
 * of the view's size, and the texts of the last posted frame, with their colours, can be read back.
 */
@Implements(TextureView.class)
public class ShadowTextureCanvas extends ShadowTextureView
{
    @RealObject TextureView muoView;
    private List<String> masDrawing = new ArrayList<>();
    private List<Integer> maiDrawingColors = new ArrayList<>();
    volatile List<String> masTexts = new ArrayList<>();
    volatile List<Integer> maiColors = new ArrayList<>();

    @Implementation
    protected Canvas lockCanvas(Rect oDirty)
    {
        final List<String> texts = masDrawing = new ArrayList<>();
        final List<Integer> colors = maiDrawingColors = new ArrayList<>();
        Bitmap oBitmap = Bitmap.createBitmap(Math.max(1, muoView.getWidth()), Math.max(1, muoView.getHeight()), Bitmap.Config.ARGB_8888);
        return new Canvas(oBitmap)
        {
            @Override
            public void drawText(String sText, float fX, float fY, Paint oPaint)
            {
                texts.add(sText);
                colors.add(oPaint.getColor());
            }
        };
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas oCanvas)
    {
        maiColors = maiDrawingColors;
        masTexts = masDrawing;
    }
}
