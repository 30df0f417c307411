/*
 * Grid section that shows each Artifact only by its thumbnail image, with no click handling
 * attached.
 */
package com.norbedor.iaparentapplib.ui.adapter;

import com.norbedor.iaparentapplib.models.Artifact;
import com.norbedor.iaparentapplib.ui.GridCell;

import java.util.List;

public class ArtifactGridSectionAdapter extends GridSectionAdapter<Artifact>
{
   public ArtifactGridSectionAdapter(List<Artifact> collection)
   {
      super(collection);
   }

   @Override
   public void initGridCell(GridCell cell, int position)
   {
      cell.setImage(m_collection.get(position).ThumbnailUrl);
   }


}
