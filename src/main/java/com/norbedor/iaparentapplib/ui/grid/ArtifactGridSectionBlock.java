/*
 * Block of artifact cells whose click handler looks up the artifact at the cell's adapter index
 * and hands it to PPAppHelper.ViewArtifact.
 */
package com.norbedor.iaparentapplib.ui.grid;

import com.norbedor.iaparentapplib.helpers.PPAppHelper;
import com.norbedor.iaparentapplib.models.Artifact;
import com.norbedor.iaparentapplib.ui.adapter.GridSectionAdapter;

public class ArtifactGridSectionBlock extends GridSectionExpandableBlock<Artifact> {

    public ArtifactGridSectionBlock(int maxSize, boolean visible) {
        super(maxSize, visible);
    }

    public void onGridCellClick(GridSectionCell<Artifact> cell, GridSectionAdapter<Artifact> adapter) {
        Artifact artifact = adapter.getItem(cell.index());
        PPAppHelper.ViewArtifact(artifact);
    }
}
