/*
 * Backs a news feed list with Activity items, optionally narrowed to the category that
 * NewsFeedController held when the adapter was created. addActivities merges a batch into the
 * list, keeping only items whose Category equals the filter's Name. It then dispatches an
 * error-added or error-removed event through DataManager, aimed at the CategoryNewsFeed or
 * NewsFeed fragment. Finally it refreshes the list and passes the whole unfiltered batch on to
 * DataManager. getView inflates or reuses NewsFeedCard views and binds each one to its activity.
 */
package com.norbedor.iaparentapplib.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.NewsFeedController;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.fragments.CategoryNewsFeed;
import com.norbedor.iaparentapplib.fragments.NewsFeed;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.Category;
import com.norbedor.iaparentapplib.ui.NewsFeedCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFeedAdapter extends BaseAdapter
{
   private Context m_context;
   private LayoutInflater m_inflater;

   private List<Activity> m_activities = null;
   /** The category this adapter's feed was opened for (null: all), kept while other feeds open. */
   private Category m_filter = NewsFeedController.getInstance().getCategoryFilter();

   public NewsFeedAdapter (Context context, List<Activity> activities)
   {
      m_context = context;
      m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      if (null == activities)
      {
         m_activities = new ArrayList<Activity>();
      }
      else
      {
         m_activities = activities;
      }
   }

   /**
    * A null or empty batch returns at once, so the list, the error state and DataManager all stay
    * unchanged. With clear true, the old items are dropped before the batch is added.
    */
   public void addActivities(Activity[] activities, boolean clear)
   {
      if(activities != null)
      {
         if (activities.length > 0)
         {
            if (clear == true)
            {
               m_activities.clear();
            }
            Category filter = m_filter;
            // if we're not filtering, just add the activities without any fuss
            for (Activity a : activities)
            {
               // Example: with a filter named "Art", a batch holding activities of category "Art"
               // and "Music" adds only the first; a null filter adds both.
               if (filter == null || filter.Name.equals(a.Category))
                  m_activities.add(a);
            }

            // error handling
            if (m_activities.size() == 0 && filter != null)
            {
               Map<String, String> props = new HashMap<String, String>();

               props.put("errorMessage", m_context.getResources().getString(R.string.LIB_no_items_in_category));
               props.put("target", CategoryNewsFeed.class.getName());
               DataManager.getInstance().dispatchEvent(DataManager.EVT_ErrorAdded, props);
            } else if (m_activities.size() == 0 && filter == null){
               Map<String, String> props = new HashMap<String, String>();

               props.put("errorMessage", m_context.getResources().getString(R.string.LIB_no_items_in_news_feed));
               props.put("target", NewsFeed.class.getName());
               DataManager.getInstance().dispatchEvent(DataManager.EVT_ErrorAdded, props);

            } else if (filter != null) {
               Map<String, String> props = new HashMap<String, String>();

               props.put("target", CategoryNewsFeed.class.getName());
               DataManager.getInstance().dispatchEvent(DataManager.EVT_ErrorRemoved, props);

            } else if (filter == null){
               Map<String, String> props = new HashMap<String, String>();

               props.put("target", NewsFeed.class.getName());
               DataManager.getInstance().dispatchEvent(DataManager.EVT_ErrorRemoved, props);

            }


            notifyDataSetChanged();
            if(clear == true) {
               // The cache receives the raw batch, including items the filter dropped, and is
               // replaced only on a clearing load.
               DataManager.getInstance().SetActivitiesToCache(activities);
            }
            // DataManager also gets every item of the batch, unfiltered, with the same clear flag.
            DataManager.getInstance().AddActivities(activities, clear);
         }
      }
   }

   /**
    * Retrieve the db id of the activity to be launched by the user for full viewing
    * @param position: the display position of the activity associated with the id we want
    * @return: db activity id
    */
   public String getActivityId(int position)
   {
      return m_activities.get(position).Id;
   }

   @Override
   public int getCount()
   {
      return m_activities.size();
   }

   @Override
   public Object getItem(int position) {
      return m_activities.get(position);
   }

   @Override
   public long getItemId(int position) {
      // Position doubles as the id, so ids change whenever the list is cleared or reordered.
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      NewsFeedCard card;
      if (null == convertView)
      {
         card = (NewsFeedCard)m_inflater.inflate(R.layout.lib_news_feed_card, parent, false);
      }
      else
      {
         card = (NewsFeedCard)convertView;
      }
      card.setModel((Activity)getItem(position));

      return card;
   }
}
