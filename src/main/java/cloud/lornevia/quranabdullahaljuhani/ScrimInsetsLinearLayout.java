/*
 * Linear layout that draws a drawable over the window inset strips, after and on top of its
 * children. Attributes supply the drawable, and fitSystemWindows records the insets and enables
 * drawing only if a drawable exists. draw then fills four strips, and attach and detach manage the
 * drawable's callback.
 */
package cloud.lornevia.quranabdullahaljuhani;

/**
 * Custom {@link android.widget.LinearLayout} that draws a scrim in the insets area
 * passed to {@link #fitSystemWindows(android.graphics.Rect)}.
 */
public class ScrimInsetsLinearLayout extends android.widget.LinearLayout {
  private android.graphics.drawable.Drawable scrimDrawable;
  private android.graphics.Rect insets;
  private android.graphics.Rect scrimBounds = new android.graphics.Rect();
  private OnInsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(android.content.Context context, final android.util.AttributeSet attributeSet) {
    super(context, attributeSet);
    initAttributes(context, attributeSet, 0);
  }

  public ScrimInsetsLinearLayout(android.content.Context context, final android.util.AttributeSet attributeSet, final int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    initAttributes(context, attributeSet, defStyleAttr);
  }

  /**
   * Reads the drawable from index 0 of the ScrimInsetsFrameLayout styleable, which this layout
   * shares with the frame variant, then recycles the array.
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
    // While willNotDraw is set, the framework may skip this view's own draw pass, and so the
    // scrim, until insets arrive.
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
    // Drawing in scrolled coordinates keeps the strips on screen; the canvas state is restored
    // afterwards.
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
    // A private copy of the insets is kept, so changes to the caller's Rect do not affect it.
    insets = new android.graphics.Rect(rect);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    // Returning true marks the insets as consumed.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // The drawable can invalidate this view only while it is attached, since the callback is set
      // here and removed on detach.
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
