/*
 * Grid section for pins: a cell shows the large image of the pin's template, or a fixed default
 * image URL when the pin or its template is null.
 */
package com.norbedor.iaparentapplib.ui.adapter;

import com.norbedor.iaparentapplib.models.Pin;
import com.norbedor.iaparentapplib.ui.GridCell;

import java.util.List;

public class PinGridSectionAdapter extends GridSectionAdapter<Pin> {

   public PinGridSectionAdapter(List<Pin> collection)
   {
      super(collection);
   }

   @Override
   public void initGridCell(GridCell cell, int position) {
      Pin p  = m_collection.get(position);

      if(p != null && p.Template != null){
         cell.setImage(p.Template.LargeImageUrl);
      }else{
         cell.setImage("http://images.example/v1/images/default_pin.png?width=256");

      }

   }
}
