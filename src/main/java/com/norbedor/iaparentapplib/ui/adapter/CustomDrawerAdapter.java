package com.norbedor.iaparentapplib.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.ui.menu.DrawerItem;

import java.util.List;

/**
 * This class is the custom adapter for the navigation
 * drawer. It handles both types of menu items,
 * the indented and the normal.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem>
{
   private Context m_context;
   private List<DrawerItem> m_listItems;

   public CustomDrawerAdapter(Context context, int resource, List<DrawerItem> objects)
   {
      super(context, resource, objects);

      m_context = context;
      m_listItems = objects;
   }

   /**
    * Gets the current item whose index is position
    */
   @Override
   public DrawerItem getItem(int position)
   {
      return m_listItems.get(position);
   }

   /**
    * Returns the type of the view we are to show. If the item is
    * indented the type is 1, otherwise 0.
    * @param position: The current index we are instantiating
    * @return: The view type
    */
   @Override
   public int getItemViewType(int position)
   {
      return m_listItems.get(position).getIndented() ? 1 : 0;
   }

   /**
    * Creates the structure of the element.
    */
   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      View rowView = convertView;

      DrawerItemHolder drawerHolder;

      if (rowView == null)
      {
         // The context passed to the constructor must be an Activity, or this cast throws.
         LayoutInflater inflater = ((Activity) m_context).getLayoutInflater();

         drawerHolder = new DrawerItemHolder();

         // A row's layout is chosen only when it is first inflated. Recycled rows match because
         // the list only recycles within the same view type.
         if( getItemViewType(position) == 0 )
         {
            rowView = inflater.inflate(R.layout.lib_drawer_item, parent, false);
         }
         else
         {
            rowView = inflater.inflate(R.layout.lib_drawer_item_indented, parent, false);
         }

         drawerHolder.TextView = (TextView) rowView.findViewById(R.id.drawer_item_layout);

         rowView.setTag(drawerHolder);
      }
      else
      {
         drawerHolder = (DrawerItemHolder) rowView.getTag();
      }

      DrawerItem dItem = this.m_listItems.get(position);

      // Set the icon size
      Drawable img = rowView.getResources().getDrawable(dItem.getImageId());
      float density = Resources.getSystem().getDisplayMetrics().density;
      // Icons are sized to 33dp using the system density, e.g. 99x99 px at density 3.0.
      // setCompoundDrawables uses these bounds as given.
      img.setBounds(0, 0, Math.round(33 * density), Math.round(33 * density));
      drawerHolder.TextView.setCompoundDrawables(img, null, null, null);

      // Set the name of the item
      drawerHolder.TextView.setText(dItem.getItemName());

      return rowView;
   }

   /**
    * Number of view types returned by getItemViewType.
    */
   @Override
   public int getViewTypeCount()
   {
      // Must cover every value getItemViewType returns (0 and 1), so a recycled row of one layout
      // is never reused for the other.
      return 2;
   }


   private static class DrawerItemHolder
   {
      TextView TextView;
   }
   /**
    * Create function for quick reset of displayed drawer
    * items.
    */
   public void updateItems(List<DrawerItem> items)
   {
      // getCount comes from the superclass list while getItem and getView read m_listItems, so
      // both are replaced together here.
      m_listItems = items;
      this.clear();
      this.addAll(m_listItems);
      notifyDataSetChanged();
   }
}
