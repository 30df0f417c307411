/*
 * Builds fixed in-memory lists of Activity and Pin objects, each call returning a fresh mutable
 * ArrayList. ActivityList yields eleven entries, two distinct articles followed by nine identical
 * "Trace the Letter" items. PinList yields nineteen default-constructed pins, and the two empty
 * variants return new empty lists.
 */
package com.norbedor.iaparentapplib.data;

import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.Pin;

import java.util.ArrayList;
import java.util.List;

public class DummyData
{
    public static List<Activity> ActivityList()
    {
        List<Activity> activityList = new ArrayList<Activity>();
        
        Activity temp;
        
        temp = new Activity();
        temp.Category = "Mickey's Arts Activities";
        temp.ImageUrl = "http://blogs.example/wp-content/uploads/sites/11/2014/10/27.jpg";
        temp.Title    = "Mickey's Arts Activities: The Importance of Pretend Play";
        activityList.add(temp);

        temp = new Activity();
        temp.Category = "Mickey's Arts Activities";
        temp.ImageUrl = "http://blogs.example/wp-content/uploads/sites/11/2014/11/20-Why-Blank-Pages-Are-Better-Than-Coloring-Books.jpg";
        temp.Title    = "Mickey's Arts Activities: Why Blank Pages Are More Fun Than Coloring Books";
        activityList.add(temp);
        
        // Adds nine identical entries, bringing the list to 11.
        for (int i=0;i<9;i++)
        {
            temp = new Activity();
            temp.Category = "Print and Play";
            temp.ImageUrl = "http://blogs.example/wp-content/uploads/sites/11/2014/11/Donald_Letters.jpg";
            temp.Title    = "Trace the Letter";
            activityList.add(temp);
        }
        
        return activityList;
    }
    
    public static List<Activity> EmptyActivityList()
    {
        List<Activity> activityList = new ArrayList<Activity>();
        
        return activityList;
    }
    
    public static List<Pin> EmptyPinList()
    {
        List<Pin> aPinList = new ArrayList<Pin>();
        
        return aPinList;
    }
    
    public static List<Pin> PinList()
    {
        List<Pin> pinList = new ArrayList<Pin>();
        
        // Every pin keeps the defaults of its constructor.
        for (int i=0;i<19;i++)
        {
            Pin temp = new Pin();
            pinList.add(temp);
        }
        
        return pinList;
    }
}
