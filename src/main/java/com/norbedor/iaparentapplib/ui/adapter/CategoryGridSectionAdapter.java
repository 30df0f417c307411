/*
 * Grid section for categories: each cell shows the category image and, for CategoryGridCell cells,
 * its name; tapping a cell opens that category's news feed.
 */
package com.norbedor.iaparentapplib.ui.adapter;

import android.view.View;

import com.norbedor.iaparentapplib.controllers.NewsFeedController;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.models.Category;
import com.norbedor.iaparentapplib.ui.CategoryGridCell;
import com.norbedor.iaparentapplib.ui.GridCell;

import java.util.List;

public class CategoryGridSectionAdapter extends GridSectionAdapter<Category>
{
   public CategoryGridSectionAdapter(List<Category> collection)
   {
      super(collection);
   }

   @Override
   public void initGridCell(final GridCell gridCell, int position)
   {
      // Final so the click listener below can capture it.
      final Category category = m_collection.get(position);
      gridCell.setImage(category.ImageURL);
      if (gridCell instanceof CategoryGridCell)
      {
         ((CategoryGridCell)gridCell).setCategoryName(category.Name);
      }

      // Tapping a category filters the news feed and opens it
      gridCell.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The filter is set on the controller before the transition, so a NewsFeedAdapter
            // constructed for the new feed reads this category into its m_filter.
            NewsFeedController.getInstance().setCategoryFilter(category);
            TransitionManager.getInstance().goToCategoryNewsFeed(gridCell.getContext(), category.Name);
         }
      });
   }
}
