/*
 * Vertical layout that shows an optional header, an empty-state text and a GridLayout with one
 * inflated cell per adapter item. The layout resource for each cell comes from the gridLayout
 * attribute, child views are looked up in onFinishInflate, and setContent then rebuilds every cell
 * from the adapter, so inflation must finish before setContent is called. Subclasses change how
 * cells are placed by overriding addCell.
 */
package com.norbedor.iaparentapplib.ui.grid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.ui.adapter.GridSectionAdapter;

public abstract class GridSection<T> extends LinearLayout {

    private GridSectionAdapter<T> m_adapter;
    private TextView              m_header     = null;
    protected GridLayout          m_gridLayout;
    private TextView              m_empty;
    /**
     * Stays 0 when the view is built with the single-argument constructor, because only the
     * attribute constructors run init.
     */
    private int m_gridCellLayoutId = 0;

    public GridSection(Context context) {
        super(context);
    }

    public GridSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GridSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray gridSectionAttrs = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.GridSection, 0, 0);
        try {
            m_gridCellLayoutId =
                    gridSectionAttrs.getResourceId(R.styleable.GridSection_gridLayout, 0);
        } finally {
            // Recycling in finally releases the TypedArray even if the lookup throws.
            gridSectionAttrs.recycle();
        }
    }

    protected GridSectionAdapter<T> adapter() {
        return this.m_adapter;
    }

    /**
     * Base placement makes the cell visible, which also binds its data the first time, and then
     * adds it to the grid.
     */
    protected void addCell(GridSectionCell<T> cell) {
        cell.setCellVisibility(true);
        m_gridLayout.addView(cell.getGridCellView());
    }

    protected int gridCellLayoutId() {
        return m_gridCellLayoutId;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        m_header = (TextView) findViewById(R.id.grid_section_header);
        m_empty = (TextView) findViewById(R.id.grid_section_empty);
        m_gridLayout = (GridLayout) findViewById(R.id.grid_section_grid);
    }

    public void setContent(String header, String emptyString, GridSectionAdapter<T> adapter) {
        m_adapter = adapter;

        // Old cells are dropped so that repeated calls don't stack views.
        m_gridLayout.removeAllViews();

        // A null or empty header hides the header view; the header view itself is optional in the
        // layout.
        if (m_header != null && header != null && !header.isEmpty()) {
            m_header.setText(header);
            m_header.setVisibility(VISIBLE);
        } else if (m_header != null) {
            m_header.setVisibility(GONE);
        }

        m_empty.setText(emptyString);
        m_empty.setVisibility(adapter.size() == 0 ? VISIBLE : GONE);

        for (int i = 0; i < m_adapter.size(); i++) {
            // Each cell stores its item position i for binding and clicks; m_adapter is already
            // set, so the cell can bind as soon as addCell makes it visible.
            GridSectionCell<T> newCell = new GridSectionCell<T>(this, i);
            addCell(newCell);
        }
    }
}
