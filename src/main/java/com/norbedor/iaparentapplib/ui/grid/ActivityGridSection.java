/*
 * Expandable grid of activities in which tapping a cell opens that activity's detail through the
 * block that holds the cell. Every block this section creates is an ActivityGridSectionBlock, and
 * the click wiring relies on that.
 */
package com.norbedor.iaparentapplib.ui.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norbedor.iaparentapplib.models.Activity;

public class ActivityGridSection extends GridSectionExpandable<Activity> {

    public ActivityGridSection(Context context) {
        super(context);
    }

    public ActivityGridSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityGridSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void addCell(final GridSectionCell<Activity> gridCell) {
        super.addCell(gridCell);

        // After super.addCell the cell sits in the last block of the list, either an existing
        // block with room or one just created; the cast holds because createGridBlock below only
        // makes ActivityGridSectionBlock instances.
        final ActivityGridSectionBlock block = (ActivityGridSectionBlock)m_gridBlocks.get(m_gridBlocks.size() - 1);
        gridCell.getGridCellView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // adapter() is read at click time, so the cell's index is resolved against the
                // adapter set by the latest setContent.
                block.onGridCellClick(gridCell, adapter());
            }
        });
    }

    @Override
    protected GridSectionExpandableBlock<Activity> createGridBlock(boolean visible) {
        ActivityGridSectionBlock block = new ActivityGridSectionBlock(getSectionBlockMaxSize(), visible);
        m_gridBlocks.add(block);

        return block;
    }
}
