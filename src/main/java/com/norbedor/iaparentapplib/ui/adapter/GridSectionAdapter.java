/*
 * Base for grid sections: holds a list of items and leaves the binding of one item to a GridCell
 * to subclasses. A null list at construction becomes an empty one.
 */
package com.norbedor.iaparentapplib.ui.adapter;

import com.norbedor.iaparentapplib.ui.GridCell;

import java.util.ArrayList;
import java.util.List;

public abstract class GridSectionAdapter<T>
{
   protected List<T> m_collection;

   public GridSectionAdapter(List<T> collection)
   {
      if (null == collection)
      {
         m_collection = new ArrayList<T>();
      }
      else
      {
         // The given list is kept rather than copied, so later changes by the caller show through.
         m_collection = collection;
      }
   }

   public T getItem(int position)
   {
      return m_collection.get(position);
   }

   public abstract void initGridCell(GridCell cell, int position);

   public void setData(List<T> data)
   {
      m_collection = data;
   }

   public int size()
   {
      return m_collection.size();
   }
}
