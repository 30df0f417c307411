/*
 * Expandable grid of pins in which each block also owns a detail bar, placed as its own grid row.
 * A tap on a pin closes the detail bars of all other blocks and toggles the bar of its own block.
 * Two blocks are shown by default, each holding half the usual block size. A block's bar is
 * inserted into the grid when the next block is created, or by setContent for the last block.
 */
package com.norbedor.iaparentapplib.ui.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import com.norbedor.iaparentapplib.models.Pin;
import com.norbedor.iaparentapplib.ui.adapter.GridSectionAdapter;

public class PinGridSection extends GridSectionExpandable<Pin> {

    public PinGridSection(Context context) {
        super(context);
    }

    public PinGridSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinGridSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void addPinBlockData() {
        if (!m_gridBlocks.isEmpty()) {
            // The data view comes from the last block in the list, which is the block that has
            // just stopped taking cells.
            int index = m_gridBlocks.size() - 1;
            PinGridSectionBlock block = (PinGridSectionBlock)m_gridBlocks.get(index);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // The bar spans every column in row 2*index+1, so block 0's bar goes in row 1 and
            // block 2's bar in row 5.
            params.columnSpec = GridLayout.spec(0, m_gridLayout.getColumnCount());
            params.rowSpec = GridLayout.spec(index * 2 + 1);
            block.getDataView().setLayoutParams(params);

            m_gridLayout.addView(block.getDataView());
        }
    }

    private void hideOtherPinGridSectionBlockData(PinGridSectionBlock exceptThisOne) {
        for (GridSectionExpandableBlock<Pin> block : m_gridBlocks) {
            PinGridSectionBlock pinBlock = (PinGridSectionBlock)block;
            if (pinBlock != exceptThisOne) {
                pinBlock.hideData();
            }
        }
    }

    @Override
    protected void addCell(final GridSectionCell<Pin> gridCell) {
        super.addCell(gridCell);

        final PinGridSectionBlock block = (PinGridSectionBlock)m_gridBlocks.get(m_gridBlocks.size() - 1);
        gridCell.getGridCellView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bars in other blocks are closed before this block handles the click, so at most
                // one detail bar is open in the section.
                hideOtherPinGridSectionBlockData(block);
                block.onGridCellClick(gridCell, adapter());
            }
        });
    }

    @Override
    protected GridSectionExpandableBlock<Pin> createGridBlock(boolean visible) {
        // Called before the new block is added, so it attaches the bar of the block that has just
        // filled up.
        addPinBlockData();

        // Each block gets half the usual size: 3 columns give 6 / 2 = 3 pins per block.
        PinGridSectionBlock block = new PinGridSectionBlock(getSectionBlockMaxSize() / getDefaultBlocksShown(), visible, getContext());
        m_gridBlocks.add(block);

        return block;
    }

    @Override
    protected int getDefaultBlocksShown() {
        return 2;
    }

    @Override
    public void setContent(String header, String emptyString, GridSectionAdapter<Pin> adapter) {
        super.setContent(header, emptyString, adapter);

        // No later createGridBlock call follows the last block, so its bar is attached here once
        // all cells are in.
        addPinBlockData();
    }
}
