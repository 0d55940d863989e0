/*
 * Draws a before/after preview from one sprite sheet. The left column of the sheet holds the plain
 * image and the right column the processed one, in three rows chosen by rowIndex. The plain cell
 * is stretched over the whole rounded view, then the processed cell is drawn on top with an
 * opacity set by level: on one half of the view, or over all of it when split is on and side is
 * -1. A bottom gradient, a divider and two labels (one in the full-view case) finish the frame.
 * onDraw reads the public fields on every pass.
 */
package app.diagnostics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.R;

public final class ComparisonPreviewView extends View
{
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Decoded once per view; onDraw treats the sheet as two columns by three rows of equal cells.
     */
    public final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.comparisons);
    /**
     * 0 shows only the plain image; 1 and 2 draw the processed cell at alpha 85 and 170, and 3 or
     * above at full 255.
     */
    public int level = 1;
    public int rowIndex;
    public boolean split;
    /**
     * Only -1 and 1 are tested. With split on, 1 puts the processed image on the left half and -1
     * puts it over the whole view; any other value keeps it on the right half.
     */
    public int side;

    public ComparisonPreviewView(MainActivity context)
    {
        super(context);
        setContentDescription(DiagnosticsHelper.localizedString(this.getContext(), R.string.ui_004));
    }

    public final void onDraw(Canvas canvas)
    {
        float w = this.getWidth();
        float h = this.getHeight();
        Path p = new Path();
        // The rounded clip is saved here and undone by the final restore, so everything below,
        // including the text, stays inside the 18-pixel corners.
        p.addRoundRect(new RectF(0f,0f,w,h),18f,18f,Path.Direction.CW);
        canvas.save();
        canvas.clipPath(p);
        int hw = this.bitmap.getWidth() / 2;
        int hh = this.bitmap.getHeight() / 3;
        // Example: a 1200x900 sheet gives 600x300 cells, so rowIndex 2 reads source rows 600 to
        // 900; rowIndex is meant to stay in 0 to 2.
        int y = this.rowIndex * hh;
        Rect left = new Rect(0,y,hw,y + hh);
        Rect right = new Rect(hw,y,hw * 2,y + hh);
        canvas.drawBitmap(this.bitmap,left,new RectF(0f,0f,w,h),this.paint);
        if (this.level > 0)
        {
            canvas.save();
            // The nested save/restore keeps this half-view clip off the gradient and labels. With
            // split and side 1 the clip is 0..w/2, otherwise w/2..w; split with side -1 skips the
            // clip entirely.
            if (!this.split || this.side != -1)
                canvas.clipRect(this.split && this.side == 1 ? 0f : w / 2f,0f,this.split && this.side == 1 ? w / 2f : w,h);
            this.paint.setAlpha(this.level == 1 ? 85 : this.level == 2 ? 170 : 255);
            canvas.drawBitmap(this.bitmap,right,new RectF(0f,0f,w,h),this.paint);
            // Alpha goes back to full so the gradient and text are not faded by the overlay level.
            this.paint.setAlpha(255);
            canvas.restore();
        }
        // Darkens the lower half toward near-black so the white labels stay readable over any
        // image.
        this.paint.setShader(new LinearGradient(0f,h * 0.5f,0f,h,0x00000000,0xDD050B19,Shader.TileMode.CLAMP));
        canvas.drawRect(0f,0f,w,h,this.paint);
        this.paint.setShader(null);
        this.paint.setColor(0xFF58E4DB);
        this.paint.setStrokeWidth(2f);
        if (!this.split || this.side != -1)
            canvas.drawLine(w / 2f,0f,w / 2f,h,this.paint);
        this.paint.setColor(0xFFFFFFFF);
        this.paint.setTextSize(h * 0.065f);
        this.paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        String leftLabel = this.split && this.side == 1 && this.level > 0 ? DiagnosticsHelper.localizedString(this.getContext(), R.string.ui_005) : DiagnosticsHelper.localizedString(this.getContext(), R.string.ui_006);
        // The name index is clamped to 0..3, so a level above 3 reuses the last name and a
        // negative level the first.
        String rightLabel = this.split && this.side == 1 ? DiagnosticsHelper.localizedString(this.getContext(), R.string.ui_006) : this.level == 0 ? DiagnosticsHelper.localizedString(this.getContext(), R.string.ui_007) : "AI • " + new String[]{DiagnosticsHelper.localizedString(this.getContext(), R.string.ui_008), DiagnosticsHelper.localizedString(this.getContext(), R.string.ui_009), DiagnosticsHelper.localizedString(this.getContext(), R.string.ui_010), DiagnosticsHelper.localizedString(this.getContext(), R.string.ui_011)}[Math.max(0, Math.min(3, this.level))];
        // When the overlay covers the whole view there is nothing to compare side by side, so one
        // label replaces the pair.
        if (this.split && this.side == -1)
        {
            canvas.drawText(DiagnosticsHelper.localizedString(this.getContext(), this.level > 0 ? R.string.ui_012 : R.string.ui_013), 14f, h - 16f, this.paint);
        } else {
            canvas.drawText(leftLabel,14f,h - 16f,this.paint);
            canvas.drawText(rightLabel,w / 2f + 14f,h - 16f,this.paint);
        }
        canvas.restore();
    }
}
