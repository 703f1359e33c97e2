/*
 * Lays its children out in equal square slots, each child inset by a small gap, and reorders them
 * by dragging. onMeasure derives tileSize from the width, and both onLayout and indexAt depend on
 * it, so hit tests are right only after a measure. A press on a slot posts startDrag; if it runs,
 * the touched index becomes the dragged one, moves translate that child, and the up or cancel
 * clears the drag. The listener is told before the child views are moved, so it can reorder its
 * own data by the same two indices.
 */
package dalnotro.moviemaker.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Square tiles in rows of COLUMNS. A tile that is held for the long-press time follows the finger;
 * where it is let go onto another tile's slot, the listener hears onRearrange(from, to) while the
 * children are still in the old order, and then the tile moves there. In a ScrollView, a held
 * tile keeps the scroll view from taking the drag, and any other move scrolls.
 */
public class DraggableGridView extends ViewGroup {
    static final int COLUMNS = 3;
    static final int GAP_DP = 2;
    private OnRearrangeListener onRearrangeListener;
    private int tileSize;
    /**
     * The slot pressed by the last down; it only becomes draggedIndex when startDrag runs.
     */
    private int touchedIndex = -1;
    /**
     * The child being dragged, or -1 when no drag is under way; moves act only while it is 0 or
     * more.
     */
    private int draggedIndex = -1;
    private float downX;
    private float downY;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            draggedIndex = touchedIndex;
            // Raises the held tile by 8 dp on the z axis, so that it is drawn above its neighbours
            // while it moves.
            getChildAt(draggedIndex).setTranslationZ(getResources().getDisplayMetrics().density * 8);
            // From here on, a parent ScrollView can no longer take the gesture, so the moves reach
            // the tile instead of scrolling.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    };

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRearrangeListener(OnRearrangeListener listener) {
        onRearrangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The tile size is the width divided by three, rounded down; a 1080 px width gives 360 px
        // slots.
        tileSize = width / COLUMNS;
        int gap = gap();
        // Each child fills its slot minus the gap on both sides; at a density of 3, the gap is 6
        // px and a child is 348 px square.
        int childSpec = MeasureSpec.makeMeasureSpec(tileSize - 2 * gap, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        // Rounds up, so 7 children need 3 rows, and 0 children give a height of 0.
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        // resolveSize honours a fixed or at-most height from the parent, and otherwise uses rows x
        // tileSize.
        setMeasuredDimension(width, resolveSize(rows * tileSize, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int gap = gap();
        for (int i = 0; i < getChildCount(); i++) {
            // Child i sits in column i % 3 and row i / 3; child 7 goes to column 1 and row 2, at
            // 366, 726 with 360 px tiles and a 6 px gap.
            int left = (i % COLUMNS) * tileSize + gap;
            int top = (i / COLUMNS) * tileSize + gap;
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private int gap() {
        return Math.round(GAP_DP * getResources().getDisplayMetrics().density);
    }

    /** The index of the tile whose slot holds the point, or -1. */
    int indexAt(float x, float y) {
        // Points left or above the grid, or past its last column, hit no slot.
        if (x < 0 || y < 0 || x >= COLUMNS * tileSize) {
            return -1;
        }
        // Row times three plus column; with 360 px tiles, the point (400, 800) is row 2 and column
        // 1, which makes index 7. A point inside the gap still counts for the slot around it.
        int index = (int) (y / tileSize) * COLUMNS + (int) (x / tileSize);
        return index < getChildCount() ? index : -1;
    }

    /** Gets the touches that the tiles leave: a hold starts a drag, and the drop moves the tile. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedIndex = indexAt(event.getX(), event.getY());
                // Returning false for a press outside the tiles means this view gets no more
                // events of that gesture.
                if (touchedIndex < 0) {
                    return false;
                }
                downX = event.getX();
                downY = event.getY();
                // The drag starts only if nothing removes this callback within the long-press
                // time, which the up and cancel cases do.
                postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Before the hold fires, moves do nothing here, although they are still consumed.
                if (draggedIndex >= 0) {
                    getChildAt(draggedIndex).setTranslationX(event.getX() - downX);
                    getChildAt(draggedIndex).setTranslationY(event.getY() - downY);
                }
                // Moves are consumed even before the hold has fired.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release or cancel before the long-press time cancels the pending hold, so a
                // tap never starts a drag.
                removeCallbacks(startDrag);
                if (draggedIndex >= 0) {
                    int from = draggedIndex;
                    draggedIndex = -1;
                    View tile = getChildAt(from);
                    tile.setTranslationX(0);
                    tile.setTranslationY(0);
                    tile.setTranslationZ(0);
                    // A cancel, such as a ScrollView taking the gesture, has no drop point, so the
                    // tile just snaps back.
                    int to = event.getActionMasked() == MotionEvent.ACTION_UP
                            ? indexAt(event.getX(), event.getY()) : -1;
                    // Dropping on its own slot, on empty space or outside the grid leaves the
                    // order unchanged.
                    if (to >= 0 && to != from) {
                        if (onRearrangeListener != null) {
                            // Called while the children are still in the old order, before the
                            // views move.
                            onRearrangeListener.onRearrange(from, to);
                        }
                        removeViewAt(from);
                        // Removing and then inserting shifts the tiles in between: moving 14 to 12
                        // turns ...11, 12, 13, 14 into ...11, 14, 12, 13.
                        addView(tile, to);
                    }
                }
                return true;
        }
        return false;
    }
}
