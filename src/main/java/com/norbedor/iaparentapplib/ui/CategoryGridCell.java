/*
 * Specialises GridCell with a text label for a category name; the image loading, square sizing and
 * event handling all come from GridCell, and setCategoryName only writes the label.
 */
package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;

public class CategoryGridCell extends GridCell
{
    public CategoryGridCell(Context context) 
    {
        super(context);
    }

    public CategoryGridCell(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public CategoryGridCell(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
    
    public void setCategoryName(String categoryName)
    {
        TextView nameTextView = (TextView) findViewById(R.id.grid_cell_category_name);
        // Layouts without the grid_cell_category_name view are tolerated, and the name is then
        // dropped without error.
        if(nameTextView != null)
        {
            nameTextView.setText(categoryName);
        }
    }
}
