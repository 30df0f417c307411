/*
 * Wraps one inflated GridCell view together with its item position in the owning section. The view
 * is inflated when the cell is built, but the adapter fills it in only the first time the cell is
 * made visible, so cells in hidden blocks are not bound until shown.
 */
package com.norbedor.iaparentapplib.ui.grid;

import android.view.LayoutInflater;
import android.view.View;

import com.norbedor.iaparentapplib.ui.GridCell;

public class GridSectionCell<T> {
    private GridSection<T> m_grid;
    private int            m_itemIndex;
    private GridCell       m_gridCell;
    private boolean        m_loaded = false;

    public GridSectionCell(GridSection<T> grid, int itemIndex) {
        m_grid = grid;
        m_itemIndex = itemIndex;
        inflate();
    }

    private void inflate() {
        LayoutInflater inflater = LayoutInflater.from(m_grid.getContext());
        // Inflated with no parent; the section adds the view to its grid itself.
        m_gridCell = (GridCell) inflater.inflate(m_grid.gridCellLayoutId(), null);
    }

    private void loadCell() {
        m_grid.adapter().initGridCell(m_gridCell, m_itemIndex);
    }

    protected View getGridCellView() {
        return m_gridCell.getView();
    }

    public int index() {
        return m_itemIndex;
    }

    protected void setCellVisibility(boolean visible) {
        getGridCellView().setVisibility(visible ? View.VISIBLE : View.GONE);

        // m_loaded limits initGridCell to one call per cell, so hiding and showing the cell again
        // doesn't rebind it.
        if (!m_loaded && visible) {
            loadCell();
            m_loaded = true;
        }
    }
}
