package at.markushi.ui.action;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for the ActionView library's {@code at.markushi.ui.action.BackAction} (not served
 * under this name): the back arrow, pointing left, that the title bar shows while the sliding
 * menu is open.
 */
public class BackAction extends Action {

	@Override
	public void draw(Canvas canvas, Paint paint, float size) {
		float mid = size / 2f;
		float head = size * 0.35f;
		canvas.drawLine(size * 0.1f, mid, size * 0.9f, mid, paint);
		canvas.drawLine(size * 0.1f, mid, size * 0.1f + head, mid - head, paint);
		canvas.drawLine(size * 0.1f, mid, size * 0.1f + head, mid + head, paint);
	}
}
