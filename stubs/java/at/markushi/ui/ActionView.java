package at.markushi.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import at.markushi.ui.action.Action;

/**
 * Stand-in for the ActionView library's {@code at.markushi.ui.ActionView}, which no registry
 * serves under this name: the title-bar icon of CloudMainActivity and NoteMainActivity that shows
 * the back arrow or the drawer bars. A change of action turns the icon half a turn into place.
 */
public class ActionView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Action action;

	public ActionView(Context context) {
		this(context, null);
	}

	public ActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		setClickable(true);
	}

	/**
	 * Shows the given action. rotation gives the way the icon turns into place: 0 clockwise, any
	 * other value counter-clockwise. Setting the action already shown changes nothing.
	 */
	public void setAction(Action action, int rotation) {
		boolean changed = this.action != null && (action == null || this.action.getClass() != action.getClass());
		this.action = action;
		if (changed) {
			animate().cancel();
			setRotation(rotation == 0 ? -180f : 180f);
			animate().rotation(0f).setDuration(250).start();
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A wrap_content icon is 48dp square.
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (action == null) {
			return;
		}
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(w, h) * 0.6f;
		canvas.save();
		canvas.translate(getPaddingLeft() + (w - size) / 2f, getPaddingTop() + (h - size) / 2f);
		action.draw(canvas, paint, size);
		canvas.restore();
	}
}
