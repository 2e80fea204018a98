/*
 * Draws a green filled pie slice in a fixed 85 by 85 box. It starts at the top (-90 degrees) and
 * sweeps clockwise by the progress, stored in degrees.
 */
package smart.trainer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ProgressCircle extends View {
	RectF rectangle;
	Paint paint;
	int progress;
	
	public ProgressCircle(Context context){
		this(context, 0);
	}
	
	public ProgressCircle(Context context, int progress)
	{
		super(context);
		
		setProgress(progress);
		
		paint = new Paint();
		paint.setColor(0xFF64C130);
		rectangle = new RectF();
		rectangle.set(0, 0, 85, 85);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(canvas!=null)
		{
			//draw the progress arc
			canvas.drawArc(rectangle, -90, progress, true, paint);
		}
	}
	
	public void setProgress(int newProgress)
	{
		// Multiplying before dividing keeps integer precision. 25 becomes 9000, then 90 degrees,
		// where dividing first would give 0.
		newProgress *= 360;
		newProgress /= 100;
		
		progress = newProgress;
	}
}
