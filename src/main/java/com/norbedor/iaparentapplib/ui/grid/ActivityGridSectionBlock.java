/*
 * Block of activity cells that turns a tapped cell's index into its activity and passes it to the
 * transition manager to open the news feed detail.
 */
package com.norbedor.iaparentapplib.ui.grid;

import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.ui.adapter.GridSectionAdapter;

public class ActivityGridSectionBlock extends GridSectionExpandableBlock<Activity> {

    public ActivityGridSectionBlock(int maxSize, boolean visible) {
        super(maxSize, visible);
    }

    public void onGridCellClick(GridSectionCell<Activity> cell, GridSectionAdapter<Activity> adapter) {
        // cell.index() is the adapter position the cell was given when setContent built it.
        Activity activity = adapter.getItem(cell.index());

        TransitionManager.getInstance().goToNewsFeedDetail(activity);
    }
}
