/*
 * Block of pin cells that owns one PinDetailBar showing the details of a tapped pin. A tap aligns
 * the bar's pointer with the tapped cell, then shows that pin, or hides the bar when the same pin
 * is tapped again. Any change to the block's visibility also hides the bar, and the section places
 * the bar in its grid through getDataView.
 */
package com.norbedor.iaparentapplib.ui.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.models.Pin;
import com.norbedor.iaparentapplib.ui.PinDetailBar;
import com.norbedor.iaparentapplib.ui.adapter.GridSectionAdapter;

public class PinGridSectionBlock extends GridSectionExpandableBlock<Pin> {
    private PinDetailBar m_pinDetailBar;
    /**
     * The pin whose details are on the bar, or null while the bar is hidden; it is compared by
     * reference to detect a repeat tap.
     */
    private Pin m_pinShowingData;

    public PinGridSectionBlock(int maxSize, boolean visible, Context context) {
        super(maxSize, visible);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and starting as GONE; PinGridSection adds it to the grid.
        m_pinDetailBar = (PinDetailBar)inflater.inflate(R.layout.lib_pin_detail_bar, null, false);
        m_pinDetailBar.setVisibility(View.GONE);
    }

    private void showData(Pin pin) {
        m_pinShowingData = pin;
        m_pinDetailBar.showPinDetail(m_pinShowingData);
        m_pinDetailBar.setVisibility(View.VISIBLE);

        // AT_MOST specs with a size of 10000 let the bar measure to its own preferred size within
        // that bound.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST);

        m_pinDetailBar.measure(heightMeasureSpec, widthMeasureSpec);
   }

    public View getDataView() {
        return m_pinDetailBar;
    }

    public void hideData() {
        m_pinDetailBar.setVisibility(View.GONE);
        m_pinShowingData = null;
    }

    public void onGridCellClick(GridSectionCell<Pin> cell, GridSectionAdapter<Pin> adapter) {
        Pin pin = adapter.getItem(cell.index());

        // The pointer is aligned before the toggle, so it follows the tapped cell even when the
        // bar is about to be hidden.
        m_pinDetailBar.horizontallyAlignPointerWith(cell.getGridCellView());

        if (m_pinShowingData == pin) {
            hideData();
        } else {
            showData(pin);
        }
    }

    @Override
    public void setVisibility(boolean visible) {
        // Collapsing or expanding a block also closes its detail bar and clears the tapped pin.
        super.setVisibility(visible);
        hideData();
    }
}
