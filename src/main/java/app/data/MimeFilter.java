/*
 * Picasso transformation that draws the set text in bold white uppercase near the middle of a copy
 * of the bitmap, then recycles the source bitmap.
 */
package app.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class MimeFilter implements com.squareup.picasso.Transformation {
	String text;
	@Override
	public Bitmap transform (Bitmap b) {
		// Locks on the class, so every transform of every instance runs one at a time.
		synchronized (MimeFilter.class) {
			if (b == null) {

				System.out.println("hi synchronized :");

				return null;
			} else {
				Bitmap mutableBitmap = b.copy(b.getConfig(),true);

				Canvas c= new Canvas(mutableBitmap);
				Paint p=  new Paint();
				p.setColor(Color.WHITE);
				p.setTextSize(20);

				Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
				p.setTypeface(boldTypeface);


				String txt=text;

				int w = (int) (p.measureText(txt));


				// The text is centred and then moved 5 px left: for width 200 and text width 60, x
				// = 100 − 30 − 5 = 65.
				int x = c.getWidth()/2 - w/2 - 5;
				System.out.println("text :"+x);
				int y = (int) (c.getHeight()/2 - ((p.descent() + p.ascent()) / 2)) + 5;

				System.out.println("Text-To-Draw = "+txt);

				c.drawText(txt.toUpperCase(), x, y, p);
				b.recycle();
				return mutableBitmap ;
			}
		}

	}

	/**
	 * Both null and the text "null" become empty, so nothing is drawn for them.
	 */
	public void setText(String txt) {
		this.text = txt;
		if(txt==null||txt.equals("null")){this.text = "";}
		System.out.println("???text :"+this.text);
	}



	@Override
	public String key() {
		// The cache key includes the text, so images with different text are cached apart.
		return "drawText" + text;
	}
}
