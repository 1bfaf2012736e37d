/*
 * Paints a tiled frame behind the cover image, then lets ImageView draw the image on top. The
 * frame is built only when both a drawable and the tile bitmap coverBitmap are set. The frame
 * covers exactly the area the drawable takes after it is fitted and centred. coverBitmap is
 * treated as a 3x3 grid. Corners and edges come from its outer thirds, and every inner cell
 * repeats its middle third.
 */
package _4m.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Obrazek obalky alba
 *
 */
public class CoverImage extends ImageView {
    
    /**
     * Bitmapa, ktera se bude kladkovat
     */
    Bitmap coverBitmap;

    /**
     * Konstruktor
     * @param context kontext aplikace
     * @param attrs atributy
     */
    public CoverImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*(non-Javadoc)
     * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(Canvas canvas) {
        Drawable imageDrawable = getDrawable();
        if (imageDrawable != null && coverBitmap != null) {
            
            int Width = imageDrawable.getIntrinsicWidth();
            int Height = imageDrawable.getIntrinsicHeight();
            
            // Picks the smaller ratio so the drawable fits inside the view with its aspect ratio
            // kept. For example, a 200x100 drawable in a 400x400 view gives scaleX 2 and scaleY 4,
            // so scale is 2 and the area is 400x200.
            float scaleX = (float)getWidth() / Width;
            float scaleY = (float)getHeight() / Height;
            float scale = scaleX < scaleY ? scaleX : scaleY;
            Width = (int) (Width * scale);
            Height = (int) (Height * scale);
            
            Bitmap bitmap = coverBitmap;
    
            // Spocita stred
            int ImageLeft = (this.getWidth() - Width) / 2;
            int ImageTop = (this.getHeight() - Height) / 2;
            
            int BrickWidth = bitmap.getWidth()/3;
            int BrickHeight = bitmap.getHeight()/3;
            
            // For an area 95 high with 10 px bricks, county is 9 and lastBrickHeight is 5. Rows 0
            // to 8 cover 0..85, and the last row is pulled back to cover 85..95.
            int lastBrickWidth = Width%BrickWidth;
            int lastBrickHeight = Height%BrickHeight;
            
            int countx = Width/BrickWidth;
            int county = Height/BrickHeight;
            
            int sourcex,sourcey,destx,desty;
            int sizex,sizey;
                int i,j;
            
            // The loop replaces the clip for every cell, so the original bounds are saved here and
            // restored after the loop.
            Rect clipRect = canvas.getClipBounds();
            
            // Dlazdice se berou ze tretin bitmapy: prvni, prostredni a posledni radek/sloupec
            for(i=0,desty=ImageTop,sourcey=0; i<=county; i++) {
                sizey = BrickHeight;
                if (i == 1)
                    sourcey += BrickHeight;
                
                // Row county-1 draws only the leftover strip. Row county moves to the bottom third
                // and is shifted up, so its bottom edge lands exactly on the area's bottom.
                if (i > 0 && i >= county-1) {
                    if (i == county) {
                        sourcey += BrickHeight;
                        desty += lastBrickHeight-BrickHeight;
                        sizey = BrickHeight;
                    } else {
                        sizey = lastBrickHeight;
                    }
                }

                for(j=0,destx=ImageLeft,sourcex=0; j<=countx; j++,destx+=BrickWidth) {
                    sizex = BrickWidth;
                    if (j==1)
                       sourcex += BrickWidth;
                    
                    if (j > 0 && j >= countx-1) {
                        if (j == countx) {
                            sourcex += BrickWidth;
                            sizex = BrickWidth;
                            destx += lastBrickWidth-BrickWidth;
                        } else {
                            sizex = lastBrickWidth;
                        }
                    }
                    canvas.clipRect(destx, desty, destx+sizex, desty+sizey, Region.Op.REPLACE);
                    // The whole bitmap is drawn, offset so the chosen source third lands on the
                    // cell; the clip keeps only that cell.
                    canvas.drawBitmap(bitmap, destx-sourcex, desty-sourcey, null);
                }
                desty += BrickHeight;
            }
            canvas.clipRect(clipRect, Region.Op.REPLACE);
        }
        // Runs after the tiles, so the image is painted over the frame; it also runs when no frame
        // was drawn.
        super.onDraw(canvas);
    }
    
}
