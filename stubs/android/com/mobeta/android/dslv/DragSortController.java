// Stand-in for the "drag-sort-listview" library's touch controller (com.mobeta.android.dslv.DragSortController).
// Set as the list's touch listener (the list also hands it the touches its rows take): a touch on a row's drag
// handle (the view with the drag handle id) starts a drag at once (ON_DOWN) or once the finger moves (ON_DRAG);
// moving drags the row, lifting the finger drops it.
package com.mobeta.android.dslv;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;

    private final DragSortListView listView;
    private final int touchSlop;
    private int dragHandleId;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;

    private int handlePosition = AdapterView.INVALID_POSITION;
    private int downY;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setFlingHandleId(int id) {
        // Fling handles only serve fling-to-remove, which the app never turns on; rows are only sorted.
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!listView.isDragEnabled() || !sortEnabled) {
            return false;
        }
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!listView.isDragging()) {
                    downY = y;
                    handlePosition = handlePositionAt((int) ev.getX(), y);
                    if (dragInitMode == ON_DOWN && handlePosition != AdapterView.INVALID_POSITION) {
                        listView.startDrag(handlePosition, y);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!listView.isDragging() && handlePosition != AdapterView.INVALID_POSITION
                        && Math.abs(y - downY) > touchSlop) {
                    listView.startDrag(handlePosition, downY);
                }
                if (listView.isDragging()) {
                    listView.dragTo(y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handlePosition = AdapterView.INVALID_POSITION;
                if (listView.isDragging()) {
                    listView.stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                break;
        }
        return listView.isDragging();
    }

    /** The position of the row whose drag handle is at (x, y), or INVALID_POSITION. */
    private int handlePositionAt(int x, int y) {
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return position;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = row.findViewById(dragHandleId);
        if (handle == null || !handle.isShown()) {
            return AdapterView.INVALID_POSITION;
        }
        int[] rowLocation = new int[2];
        int[] handleLocation = new int[2];
        row.getLocationInWindow(rowLocation);
        handle.getLocationInWindow(handleLocation);
        int handleLeft = handleLocation[0] - rowLocation[0] + row.getLeft();
        int handleTop = handleLocation[1] - rowLocation[1] + row.getTop();
        if (x >= handleLeft && x < handleLeft + handle.getWidth() && y >= handleTop && y < handleTop + handle.getHeight()) {
            return position;
        }
        return AdapterView.INVALID_POSITION;
    }
}
