package at.markushi.ui.action;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for the ActionView library's {@code at.markushi.ui.action.DrawerAction} (not served
 * under this name): the three-bar drawer icon that the title bar shows while the sliding menu is
 * closed.
 */
public class DrawerAction extends Action {

	@Override
	public void draw(Canvas canvas, Paint paint, float size) {
		for (float y : new float[] { 0.2f, 0.5f, 0.8f }) {
			canvas.drawLine(size * 0.1f, size * y, size * 0.9f, size * y, paint);
		}
	}
}
