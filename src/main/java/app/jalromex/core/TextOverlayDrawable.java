package app.jalromex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public final class TextOverlayDrawable extends BitmapDrawable {
   public final Paint textPaint;
   public final String text;
   public final float viewHeight;
   public final float viewWidth;

   public TextOverlayDrawable(Context context, Bitmap yourExistingBitmap, String text, float viewHeight, float viewWidth) {
      super(context.getResources(), yourExistingBitmap);

      this.text = text;
      this.viewHeight = viewHeight;
      this.viewWidth = viewWidth;

      textPaint = new Paint();
      textPaint.setColor(Color.WHITE);
      // Paint text size is in raw pixels, so 30 is not scaled for screen density.
      textPaint.setTextSize(30);
   }

   @Override
   public void draw(Canvas canvas) {
      super.draw(canvas); // Call the original drawing of the bitmap

      // Measure text position
      Rect textBounds = new Rect();
      textPaint.getTextBounds(text, 0, text.length(), textBounds);
      // Uses the glyph bounds, not the advance width, so the centering follows the visible ink.
      int textWidth = textBounds.right - textBounds.left;
      int textHeight = textBounds.bottom - textBounds.top;

      // Calculate position to center the text
      float textX = (viewWidth - textWidth) / 2;
      // drawText takes y as the baseline, so the glyph top offset is subtracted to center the glyphs.
      // For example, viewHeight 100, textHeight 20 and top -15 give a baseline at 55. The view size
      // passed in is used, not this drawable's bounds.
      float textY = (viewHeight - textHeight) / 2 - textBounds.top;

      // Draw the text at the calculated position
      canvas.drawText(text, textX, textY, textPaint);
   }

}
