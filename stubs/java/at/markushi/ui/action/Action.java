package at.markushi.ui.action;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for the base of the ActionView library's actions ({@code at.markushi.ui.action}), which
 * no registry serves under this name. ActionView.setAction takes one; BackAction and DrawerAction
 * are the two the app shows. An action draws its icon into a square of the given side.
 */
public abstract class Action {

	public abstract void draw(Canvas canvas, Paint paint, float size);
}
