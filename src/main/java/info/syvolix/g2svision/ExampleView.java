/*
 * Renders a before-and-after preview from one row of a bundled comparison sheet. The original
 * image fills the view. The enhanced image is drawn over part or all of it, at an opacity set by
 * level. A bottom gradient, a centre divider and labels are drawn last. Callers push row, level,
 * demo and side through example(), which invalidates the view so onDraw repaints with the new
 * state; the sheet is decoded once and reused for every draw.
 */
package info.syvolix.g2svision;

import app.diagnostics.DiagnosticsHelper;

import android.content.Context;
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

public final class ExampleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap sheet;
    /**
     * level starts at 1, so before example() is called the enhanced layer of row 0 is drawn at the
     * lowest nonzero opacity.
     */
    private int row, level = 1, side;
    private boolean demo;

    public ExampleView(Context context) {
        super(context);
        sheet = BitmapFactory.decodeResource(getResources(), R.drawable.comparisons);
        setContentDescription(DiagnosticsHelper.localizedString(getContext(), R.string.ui_004));
    }

    public void example(int row, int level, boolean demo, int side) {
        this.row = row; this.level = level; this.demo = demo; this.side = side;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float full = getWidth(), height = getHeight();
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, full, height), 18, 18, Path.Direction.CW);
        // Paired with the final restore, so the rounded-corner clip does not leak into later
        // drawing on the canvas.
        canvas.save();
        canvas.clipPath(clip);
        // The sheet holds three rows; the left half is the original, the right half the enhanced image.
        int baseWidth = sheet.getWidth() / 2, rowHeight = sheet.getHeight() / 3;
        // For an 800x600 sheet, baseWidth is 400 and rowHeight is 200, so row 1 takes source
        // (0,200,400,400) and detail (400,200,800,400); both are stretched to the whole view.
        Rect source = new Rect(0, row * rowHeight, baseWidth, row * rowHeight + rowHeight);
        Rect detail = new Rect(baseWidth, row * rowHeight, baseWidth * 2, row * rowHeight + rowHeight);
        canvas.drawBitmap(sheet, source, new RectF(0, 0, full, height), paint);
        if (level > 0) {
            // In demo with side 1 the enhanced image covers the left half, otherwise the right
            // half; in demo with side -1 no clip is set, so it covers the whole view.
            float detailStart = (demo && side == 1) ? 0 : full / 2f;
            float detailEnd = (demo && side == 1) ? full / 2f : full;
            canvas.save(); if (!demo || side != -1) canvas.clipRect(detailStart, 0, detailEnd, height);
            // Level 1 gives alpha 85, level 2 gives 170, and level 3 or more gives 255; the shared
            // paint is reset to opaque afterwards for the gradient and text.
            paint.setAlpha(level == 1 ? 85 : level == 2 ? 170 : 255);
            canvas.drawBitmap(sheet, detail, new RectF(0, 0, full, height), paint);
            paint.setAlpha(255); canvas.restore();
        }
        paint.setShader(new LinearGradient(0, height * 0.5f, 0, height, 0x00000000, 0xdd050b19, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, full, height, paint); paint.setShader(null);
        // The divider is skipped exactly when the enhanced layer was left unclipped.
        paint.setColor(0xff58e4db); paint.setStrokeWidth(2); if (!demo || side != -1) canvas.drawLine(full / 2f, 0, full / 2f, height, paint);
        paint.setColor(0xffffffff); paint.setTextSize(height * 0.065f); paint.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        String left = demo && side == 1 && level > 0 ? DiagnosticsHelper.localizedString(getContext(), R.string.ui_005) : DiagnosticsHelper.localizedString(getContext(), R.string.ui_006);
        // The index is clamped to 0..3; level 0 is caught earlier, so index 0 is reached only by a
        // negative level, and any level above 3 uses the last entry.
        String right = demo && side == 1 ? DiagnosticsHelper.localizedString(getContext(), R.string.ui_006) : level == 0 ? DiagnosticsHelper.localizedString(getContext(), R.string.ui_007) : "AI • " + new String[]{DiagnosticsHelper.localizedString(getContext(), R.string.ui_008),DiagnosticsHelper.localizedString(getContext(), R.string.ui_009),DiagnosticsHelper.localizedString(getContext(), R.string.ui_010),DiagnosticsHelper.localizedString(getContext(), R.string.ui_011)}[Math.max(0, Math.min(3, level))];
        if (demo && side == -1) canvas.drawText(level > 0 ? DiagnosticsHelper.localizedString(getContext(), R.string.ui_012) : DiagnosticsHelper.localizedString(getContext(), R.string.ui_013), 14, height - 16, paint);
        else { canvas.drawText(left, 14, height - 16, paint); canvas.drawText(right, full / 2f + 14, height - 16, paint); }
        canvas.restore();
    }
}
