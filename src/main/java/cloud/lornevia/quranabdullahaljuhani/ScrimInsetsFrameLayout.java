/*
 * Frame layout that paints a drawable over the window inset strips, on top of its children. The
 * constructors read the drawable from attributes. fitSystemWindows stores the insets, turns
 * drawing on when a drawable exists and asks for a redraw, and draw then fills the top, bottom,
 * left and right strips. Attach and detach link and unlink the drawable's callback.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.widget.FrameLayout;

/**
 * Custom {@link android.widget.FrameLayout} that draws a scrim in the insets area
 * passed to {@link #fitSystemWindows(android.graphics.Rect)}.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
  private android.graphics.drawable.Drawable scrimDrawable;
  private android.graphics.Rect insets;
  private android.graphics.Rect scrimBounds = new android.graphics.Rect();
  private OnInsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(android.content.Context context, final android.util.AttributeSet attributeSet) {
    super(context, attributeSet);
    initAttributes(context, attributeSet, 0);
  }

  public ScrimInsetsFrameLayout(android.content.Context context, final android.util.AttributeSet attributeSet, final int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    initAttributes(context, attributeSet, defStyleAttr);
  }

  /**
   * Index 0 of the styleable holds the scrim drawable, and the TypedArray is recycled after it is
   * read.
   */
  private void initAttributes(final android.content.Context context, final android.util.AttributeSet attributeSet, final int defStyleAttr) {
    // If the styled attributes could not be obtained, return.
    final android.content.res.TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
    if (typedArray != null) {
      scrimDrawable = typedArray.getDrawable(0);
      typedArray.recycle();
    }
    else {
      return;
    }
    // With willNotDraw set, the framework may skip this view's own draw, and with it the scrim,
    // until fitSystemWindows changes the flag.
    setWillNotDraw(true);
    return;
  }

  @Override
  public void draw(final android.graphics.Canvas canvas) {
    super.draw(canvas);
    final int width = getWidth();
    final int height = getHeight();
    // Return if insets are not set
    if ((insets == null) || (scrimDrawable == null)) {
      return;
    }
    final int count = canvas.save();
    // Translating by the scroll offset pins the strips to the visible area. save and
    // restoreToCount undo the translation for later drawing.
    canvas.translate(getScrollX(), getScrollY());
    // Top
    scrimBounds.set(0, 0, width, insets.top);
    scrimDrawable.setBounds(scrimBounds);
    scrimDrawable.draw(canvas);
    // Bottom
    scrimBounds.set(0, height - insets.bottom, width, height);
    scrimDrawable.setBounds(scrimBounds);
    scrimDrawable.draw(canvas);
    // Left
    scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
    scrimDrawable.setBounds(scrimBounds);
    scrimDrawable.draw(canvas);
    // Right
    scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
    scrimDrawable.setBounds(scrimBounds);
    scrimDrawable.draw(canvas);
    canvas.restoreToCount(count);
    return;
  }

  @Override
  protected boolean fitSystemWindows(final android.graphics.Rect rect) {
    // The Rect is copied so that later changes to the passed object do not alter the stored
    // insets.
    insets = new android.graphics.Rect(rect);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    // Returning true consumes the insets, so they are not passed on to the children.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // The callback lets the drawable request redraws of this view. It is cleared on detach so
      // the drawable holds no reference to a detached view.
      scrimDrawable.setCallback(this);
    }
    return;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
    return;
  }

  public void setOnInsetsCallback(final OnInsetsCallback callback) {
    insetsCallback = callback;
    return;
  }

  public interface OnInsetsCallback {
  }
}
