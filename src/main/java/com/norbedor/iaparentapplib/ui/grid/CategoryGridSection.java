/*
 * Plain, non-expandable grid section for categories: every cell is added visible, no click
 * handling is attached here, and all layout and loading come from GridSection.
 */
package com.norbedor.iaparentapplib.ui.grid;

import android.content.Context;
import android.util.AttributeSet;

import com.norbedor.iaparentapplib.models.Category;

public class CategoryGridSection extends GridSection<Category> {

    public CategoryGridSection(Context context) {
        super(context);
    }

    public CategoryGridSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryGridSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
