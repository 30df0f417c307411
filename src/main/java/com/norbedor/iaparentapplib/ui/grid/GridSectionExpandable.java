/*
 * Grid section that splits its cells into fixed-size blocks and shows only the first few, with
 * show-more and collapse texts to reveal or hide the rest. addCell fills the last block until it
 * is full, then opens a new block that is visible only while fewer than getDefaultBlocksShown
 * blocks exist. Visibility is switched per block, which shows or hides all of its cells. The block
 * list is created in onFinishInflate and cleared in setContent, and subclasses plug in their own
 * block type through createGridBlock.
 */
package com.norbedor.iaparentapplib.ui.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.ui.adapter.GridSectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class GridSectionExpandable<T> extends GridSection<T> implements View.OnClickListener {
    /**
     * Kept in the order cells were added; the last entry is the block that receives the next cell.
     */
    protected List<GridSectionExpandableBlock<T>> m_gridBlocks;

    private TextView                              m_showMore;
    private TextView                              m_collapse;

    public GridSectionExpandable(Context context) {
        super(context);
    }

    public GridSectionExpandable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridSectionExpandable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void collapseAllBlocks() {
        // Blocks before the default count are left as they are; with one default block, indexes 1
        // and up are hidden.
        for (int i = getDefaultBlocksShown(); i < m_gridBlocks.size(); i++) {
            GridSectionExpandableBlock<T> block = m_gridBlocks.get(i);
            block.setVisibility(false);
        }
        m_showMore.setVisibility(View.VISIBLE);
        m_collapse.setVisibility(View.GONE);
    }

    private void showAnotherBlock() {
        // Reveals up to getDefaultBlocksShown hidden blocks per tap, in list order.
        int shown = getDefaultBlocksShown();
        for (GridSectionExpandableBlock<T> block : m_gridBlocks) {
            if (!block.getVisibility()) {
                block.setVisibility(true);
                shown--;
                if (shown <= 0) {
                    break;
                }
            }
        }
        // Show more stays visible only while the last block is still hidden.
        m_showMore.setVisibility(m_gridBlocks.get(m_gridBlocks.size() - 1).getVisibility() ? View.GONE : View.VISIBLE);
        m_collapse.setVisibility(View.VISIBLE);
    }

    @Override
    protected void addCell(GridSectionCell<T> cell) {
        GridSectionExpandableBlock<T> block;

        if (m_gridBlocks.isEmpty()) {
            block = createGridBlock(true);
        } else {
            block = m_gridBlocks.get(m_gridBlocks.size() - 1);
            if (block.isFull()) {
                // With one default block, the empty branch makes the first block visible and every
                // later block starts hidden; for example, 3 columns and 14 items give blocks of 6,
                // 6 and 2 cells with only the first shown.
                block = createGridBlock(m_gridBlocks.size() >= getDefaultBlocksShown() ? false : true);
                m_showMore.setVisibility(View.VISIBLE);
            }
        }
        block.addCell(cell);
        // Unlike the base addCell, visibility comes from the block, so cells of hidden blocks are
        // added to the grid as GONE and stay unbound.
        m_gridLayout.addView(cell.getGridCellView());
    }

    protected GridSectionExpandableBlock<T> createGridBlock(boolean visible) {
        GridSectionExpandableBlock<T> block = new GridSectionExpandableBlock<T>(getSectionBlockMaxSize(), visible);
        m_gridBlocks.add(block);
        return block;
    }

    /**
     * How many blocks should be shown initially.
     */
    protected int getDefaultBlocksShown() {
        return 1;
    }

    /**
     * How many items to show in a block.
     */
    protected int getSectionBlockMaxSize() {
        // Two rows' worth of cells: a 3-column grid gives blocks of 6.
        return m_gridLayout.getColumnCount() * 2;
    }

    @Override
    public void onClick(View v) {
        if (v == m_showMore) {
            showAnotherBlock();
        } else if (v == m_collapse) {
            collapseAllBlocks();
        }
    }

    @Override
    protected void onFinishInflate() {
        // The list is created before super.onFinishInflate and must exist before setContent or
        // addCell use it.
        m_gridBlocks = new ArrayList<GridSectionExpandableBlock<T>>();
        super.onFinishInflate();

        m_showMore = (TextView) findViewById(R.id.grid_section_show_more);
        m_collapse = (TextView) findViewById(R.id.grid_section_collapse);

        m_showMore.setOnClickListener(this);
        m_collapse.setOnClickListener(this);

        // Hidden until addCell or setContent finds more cells than one block holds.
        m_showMore.setVisibility(View.GONE);
    }

    @Override
    public void setContent(String header, String emptyString, GridSectionAdapter<T> adapter) {
        // Clearing first makes the rebuild in super.setContent start with an empty block list, so
        // the first new cell opens a visible block.
        m_gridBlocks.clear();
        super.setContent(header, emptyString, adapter);
        // With 3 columns a block holds 6 cells, so 7 items show the link and 6 items hide it.
        if (adapter.size() > getSectionBlockMaxSize()) {
            m_showMore.setVisibility(View.VISIBLE);
        } else {
            m_showMore.setVisibility(View.GONE);
        }
    }
}
