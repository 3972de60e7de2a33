// Stand-in for the "drag-sort-listview" library list (com.mobeta.android.dslv.DragSortListView) that the app
// carried as a library module. A ListView whose rows can be dragged up and down: its DragSortController starts a
// drag when a row is pulled by its drag handle; the row then floats under the finger (its place left empty) and,
// when let go, the DropListener is told the row's old position and the position of the row it was dropped on.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private static final int FLOAT_ALPHA = 200;

    private DropListener dropListener;
    private DragSortController controller;
    private boolean dragEnabled;

    private final Paint floatPaint = new Paint();
    private boolean dragging;
    private int dragPosition;
    private View draggedRow;
    private Bitmap floatBitmap;
    private int floatTop;
    private int touchOffset;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        floatPaint.setAlpha(FLOAT_ALPHA);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /** The controller that starts drags (from this list's touches) and sorts rows. */
    public void setFloatViewManager(DragSortController manager) {
        controller = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    boolean isDragEnabled() {
        return dragEnabled;
    }

    boolean isDragging() {
        return dragging;
    }

    /** Lifts the row at position (on screen) so it floats at touch height y. */
    boolean startDrag(int position, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (!dragEnabled || dragging || row == null) {
            return false;
        }
        floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatBitmap));
        row.setVisibility(View.INVISIBLE);
        draggedRow = row;
        dragPosition = position;
        touchOffset = y - row.getTop();
        floatTop = row.getTop();
        dragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The list itself stops scrolling, pressing or clicking for this touch.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        invalidate();
        return true;
    }

    void dragTo(int y) {
        int top = y - touchOffset;
        floatTop = Math.max(0, Math.min(top, getHeight() - floatBitmap.getHeight()));
        invalidate();
    }

    /** Ends the drag; when drop is true the row goes to the row under the middle of the floating row. */
    void stopDrag(boolean drop) {
        draggedRow.setVisibility(View.VISIBLE);
        draggedRow = null;
        int to = positionAt(floatTop + floatBitmap.getHeight() / 2);
        floatBitmap.recycle();
        floatBitmap = null;
        dragging = false;
        invalidate();
        if (drop && dropListener != null) {
            dropListener.drop(dragPosition, to);
        }
    }

    private int positionAt(int y) {
        int last = getChildCount() - 1;
        for (int i = 0; i < last; i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return getFirstVisiblePosition() + last;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (controller != null && controller.onTouch(this, ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatBitmap != null) {
            canvas.drawBitmap(floatBitmap, 0, floatTop, floatPaint);
        }
    }
}
