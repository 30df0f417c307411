/*
 * A grid cell that adds activity category and title text and requests activity images at 512-pixel
 * width.
 */
package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;

public class ActivityGridCell extends GridCell {
    public ActivityGridCell(Context context) {
        super(context);
    }

    public ActivityGridCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityGridCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Layouts lacking the category view are tolerated; the call then does nothing.
     */
    public void setActivityCategory(String category) {
        TextView view = (TextView) findViewById(R.id.grid_cell_activity_category);
        if (view != null) {
            view.setText(category);
        }
    }

    public void setActivityTitle(String title) {
        TextView view = (TextView) findViewById(R.id.grid_cell_activity_title);
        if (view != null) {
        	// A null or empty title clears the text and hides the view with GONE, so it takes no
        	// layout space.
        	if (title != null && title.length() > 0) {
        		view.setText(title);
        		view.setVisibility(View.VISIBLE);
        	} else {
        		view.setText("");
        		view.setVisibility(View.GONE);
        	}
        }
    }

    @Override
    public void setImage(String uri) {
    	// Appends a width query to the URI, so "a.png" becomes "a.png?width=512", and asks the
    	// base cell for a 512 by 512 image.
    	super.setImage(uri + "?width=512", 512, 512);
    }
}
