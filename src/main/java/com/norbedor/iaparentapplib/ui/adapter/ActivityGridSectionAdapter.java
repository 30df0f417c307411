/*
 * Grid section for Activity items: each cell gets the activity's image, and cells that are
 * ActivityGridCell also get the activity's title and category.
 */
package com.norbedor.iaparentapplib.ui.adapter;

import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.ui.ActivityGridCell;
import com.norbedor.iaparentapplib.ui.GridCell;

import java.util.List;

public class ActivityGridSectionAdapter extends GridSectionAdapter<Activity>
{
   public ActivityGridSectionAdapter(List<Activity> collection)
   {
      super(collection);
   }

   @Override
   public void initGridCell(GridCell cell, int position)
   {
      Activity act = m_collection.get(position);
      cell.setImage(act.ImageUrl);
      // Plain GridCells show only the image, since the title and category setters exist only on
      // the subclass.
      if (cell instanceof ActivityGridCell)
      {
         ActivityGridCell c = (ActivityGridCell)cell;
         c.setActivityTitle(act.Title);
         c.setActivityCategory(act.Category);
      }
   }
}
