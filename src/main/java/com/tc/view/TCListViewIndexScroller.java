package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The index bar TCListView draws over its right edge for a SectionIndexer adapter: one label per
 * section; touching or dragging on it jumps the list to that section and shows the section large
 * in the middle. With auto-hide on, the bar hides a moment after use and a fling shows it again.
 */
public class TCListViewIndexScroller {

    private static final long AUTO_HIDE_DELAY = 1500;

    private final ListView listView;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF indexBarRect = new RectF();

    private SectionIndexer indexer;
    private Object[] sections;
    private int currentSection = -1;
    private boolean isIndexing;
    private boolean autoHide;
    private boolean visible = true;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public TCListViewIndexScroller(Context context, ListView listView) {
        this.listView = listView;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof SectionIndexer) {
            indexer = (SectionIndexer) adapter;
            sections = indexer.getSections();
        } else {
            indexer = null;
            sections = null;
            isIndexing = false;
            currentSection = -1;
        }
        listView.invalidate();
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        float margin = 4 * density;
        indexBarRect.set(w - margin - 20 * density, margin, w - margin, h - margin);
    }

    public void setTCIndexScrollerAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
        if (autoHide) {
            scheduleHide();
        } else {
            listView.removeCallbacks(hideRunnable);
            show();
        }
    }

    public void show() {
        visible = true;
        listView.invalidate();
        if (autoHide) {
            scheduleHide();
        }
    }

    public void hide() {
        visible = false;
        listView.invalidate();
    }

    private void scheduleHide() {
        listView.removeCallbacks(hideRunnable);
        listView.postDelayed(hideRunnable, AUTO_HIDE_DELAY);
    }

    public void draw(Canvas canvas) {
        if (!visible || sections == null || sections.length == 0 || indexBarRect.height() <= 0) {
            return;
        }
        paint.setColor(isIndexing ? 0x66000000 : 0x33000000);
        canvas.drawRoundRect(indexBarRect, 5 * density, 5 * density, paint);

        float sectionHeight = indexBarRect.height() / sections.length;
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.min(12 * density, sectionHeight));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), indexBarRect.centerX(),
                    indexBarRect.top + sectionHeight * (i + 1) - (sectionHeight - paint.getTextSize()) / 2, paint);
        }

        if (isIndexing && currentSection >= 0) {
            float size = 64 * density;
            float left = (listView.getWidth() - size) / 2;
            float top = (listView.getHeight() - size) / 2;
            paint.setColor(0x99000000);
            canvas.drawRoundRect(new RectF(left, top, left + size, top + size), 8 * density, 8 * density, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(40 * density);
            canvas.drawText(String.valueOf(sections[currentSection]), left + size / 2, top + size / 2 + 14 * density, paint);
        }
    }

    /**
     * Returns true when the touch belongs to the index bar (and the list should not scroll).
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (visible && sections != null && sections.length > 0 && indexBarRect.contains(ev.getX(), ev.getY())) {
                isIndexing = true;
                listView.removeCallbacks(hideRunnable);
                selectSection(ev.getY());
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isIndexing) {
                selectSection(ev.getY());
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (isIndexing) {
                isIndexing = false;
                currentSection = -1;
                listView.invalidate();
                if (autoHide) {
                    scheduleHide();
                }
                return true;
            }
            break;
        }
        return false;
    }

    private void selectSection(float y) {
        int section = (int) ((y - indexBarRect.top) / (indexBarRect.height() / sections.length));
        section = Math.max(0, Math.min(sections.length - 1, section));
        if (section != currentSection) {
            currentSection = section;
            listView.setSelection(indexer.getPositionForSection(section));
        }
        listView.invalidate();
    }
}
