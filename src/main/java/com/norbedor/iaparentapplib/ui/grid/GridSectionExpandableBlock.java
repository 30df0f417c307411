/*
 * Groups the cells of an expandable section under one visibility flag with a fixed capacity. Added
 * cells take the block's current visibility, and setVisibility reapplies the flag to every cell
 * held, which triggers each cell's first binding when it is shown.
 */
package com.norbedor.iaparentapplib.ui.grid;

import java.util.ArrayList;
import java.util.List;

public class GridSectionExpandableBlock<T> {
    private List<GridSectionCell<T>> m_gridCells;
    private int                      m_maxSize;
    private boolean                  m_visible;

    public GridSectionExpandableBlock(int maxSize, boolean visible) {
        m_gridCells = new ArrayList<GridSectionCell<T>>();
        m_maxSize = maxSize;
        m_visible = visible;
    }

    public void addCell(GridSectionCell<T> cell) {
        cell.setCellVisibility(m_visible);
        m_gridCells.add(cell);
    }

    public boolean getVisibility() {
        return m_visible;
    }

    public boolean isFull() {
        // Counts as full once its size reaches maxSize, so a maxSize of 0 is full from the start.
        return m_gridCells.size() >= m_maxSize;
    }

    public void setVisibility(boolean visible) {
        m_visible = visible;
        for (GridSectionCell<T> cell : m_gridCells) {
            cell.setCellVisibility(m_visible);
        }
    }
}
