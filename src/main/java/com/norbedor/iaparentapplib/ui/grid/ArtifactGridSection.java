/*
 * Expandable grid of artifacts in which a tapped cell is routed through its
 * ArtifactGridSectionBlock, which opens the artifact. This section only creates blocks of type
 * ArtifactGridSectionBlock.
 */
package com.norbedor.iaparentapplib.ui.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norbedor.iaparentapplib.models.Artifact;

public class ArtifactGridSection extends GridSectionExpandable<Artifact> {

    public ArtifactGridSection(Context context) {
        super(context);
    }

    public ArtifactGridSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArtifactGridSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void addCell(final GridSectionCell<Artifact> gridCell) {
        super.addCell(gridCell);

        // The cell was just placed in the last block of the list; the cast holds because
        // createGridBlock below only makes ArtifactGridSectionBlock instances.
        final ArtifactGridSectionBlock block = (ArtifactGridSectionBlock)m_gridBlocks.get(m_gridBlocks.size() - 1);
        gridCell.getGridCellView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // adapter() is read at click time, so the lookup uses whatever adapter setContent
                // installed last.
                block.onGridCellClick(gridCell, adapter());
            }
        });
    }

    @Override
    protected GridSectionExpandableBlock<Artifact> createGridBlock(boolean visible) {
        ArtifactGridSectionBlock block = new ArtifactGridSectionBlock(getSectionBlockMaxSize(), visible);
        m_gridBlocks.add(block);

        return block;
    }
}
