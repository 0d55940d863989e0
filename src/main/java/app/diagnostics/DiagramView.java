/*
 * Paints a schematic before/after illustration of one picture-processing effect, picked by the
 * mode string, with the left half as before and the right half as after. Each half is clipped and
 * translated so the same drawing code runs in local coordinates 0..half. The side index changes
 * only the strength: banded versus smooth ramp, more versus less opaque overlay, thick versus thin
 * lines, heavy versus light noise. Any mode not listed falls back to the plain line-pattern scene,
 * which the default DLSR uses.
 */
package app.diagnostics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.R;

import java.util.Random;

public final class DiagramView extends View
{
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public String mode = "DLSR";

    public DiagramView(MainActivity context)
    {
        super(context);
        setContentDescription(DiagnosticsHelper.localizedString(context, R.string.rtk_diagram));
    }

    public final void onDraw(Canvas c)
    {
        float w = getWidth();
        float h = getHeight();
        float half = w / 2f;
        c.drawColor(0xFF071223);
        int i;
        boolean contour = mode.equals("DECOUNTOUR") || mode.equals("SDR");
        boolean noise = mode.equals("MNR") || mode.equals("3DNR") || mode.equals("HENR") || mode.equals("NOISE");
        for (int side=0; side<2; side++)
        {
            c.save();
            c.clipRect(half * side,0f,half * (side + 1),h);
            c.translate(half * side,0f);
            if (contour)
                for (i=0; i<100; ++i)
                {
                    // The left side rounds i down to a multiple of 14 to produce visible bands.
                    // For example, i = 20 gives 14, so rows 14 to 27 all share n = 0.14, while the
                    // right side uses i itself for a smooth ramp.
                    float n = (side == 0 ? i / 14 * 14 : i) / 100f;
                    paint.setColor(Color.rgb((int)(20f + 60f * n), (int)(45f + 135f * n), (int)(90f + 120f * n)));
                    // The extra pixel overlaps the next strip so fractional row edges leave no
                    // gaps.
                    c.drawRect(0f,h * i / 100f,half,h * (i + 1) / 100f + 1f,paint);
                }
            else if (mode.equals("ALPHA_DIVIDE"))
            {
                for (int y=0; y<8; ++y)
                    for (i=0; i<6; ++i)
                    {
                        paint.setColor((y + i) % 2 == 0 ? 0xFF24446A : 0xFF13283D);
                        c.drawRect(half * i / 6f,h * y / 8f,half * (i + 1) / 6f,h * (y + 1) / 8f,paint);
                    }
                // The same circle lies over the checkerboard on both sides, with alpha 0xBB before
                // and 0x88 after.
                paint.setColor(side == 0 ? 0xBBF7C550 : 0x88F7C550);
                c.drawCircle(half * 0.5f,h * 0.46f,half * 0.32f,paint);
            }
            else
            {
                paint.setColor(0xFF24446A);
                c.drawRect(half * 0.1f,h * 0.24f,half * 0.9f,h * 0.78f,paint);
                paint.setColor(0xFF54BDFF);
                paint.setStrokeWidth(side == 0 ? 5f : 2f);
                for (i=0; i<7; ++i)
                {
                    float x = half * (0.16f + i * 0.11f);
                    c.drawLine(x,h * 0.3f,x,h * 0.7f,paint);
                }
                paint.setColor(0xFFFFD34E);
                c.drawCircle(half * 0.5f,h * 0.44f,half * 0.13f,paint);
                if (noise)
                {
                    // The fixed seed gives the same dot positions on every redraw. Each side
                    // builds its own generator, so the 75 after-dots are exactly the first 75 of
                    // the 600 before-dots.
                    Random r = new Random(43L);
                    for (i=0; i<(side == 0 ? 600 : 75); ++i)
                    {
                        paint.setColor(i % 2 == 0 ? 0x777DBBFF : 0x77010C1F);
                        c.drawCircle(r.nextFloat() * half,r.nextFloat() * h,1.5f,paint);
                    }
                }
            }
            paint.setShader(new LinearGradient(0f,h * 0.72f,0f,h,0x00000000,0xFF071223,Shader.TileMode.CLAMP));
            c.drawRect(0f,h * 0.72f,half,h,paint);
            paint.setShader(null);
            paint.setColor(0xFFFFFFFF);
            // Text size follows whichever is smaller, height or half-width, so the labels fit both
            // short and narrow views.
            paint.setTextSize(Math.min(h * 0.07f,half * 0.105f));
            c.drawText(DiagnosticsHelper.localizedString(getContext(), side == 0 ? R.string.rtk_before : R.string.rtk_after),12f,h - 16f,paint);
            c.restore();
        }
        paint.setColor(0xFF54BDFF);
        paint.setStrokeWidth(2f);
        // The divider is drawn after restore so it is not clipped to either half.
        c.drawLine(half,0f,half,h,paint);
    }
}
