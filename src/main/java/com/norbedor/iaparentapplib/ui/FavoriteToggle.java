/*
 * Keeps a toggle button in step with the favourite state of one activity held behind
 * DataManagerJNI. setActivityId binds the button to an activity and reads its current state. A tap
 * goes to toggle(), which only asks the native layer to flip the flag. The checked state then
 * changes when DataManager broadcasts EVT_FavouriteUpdated for the same activity id, which the
 * button listens for while attached to a window.
 */
package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;

import java.util.Map;

/**
 * The favorite toggle button
 *
 */
public class FavoriteToggle extends ToggleButton implements EventListener 
{
    private String m_activityId;    //The ID of the activity we're favoriting, if any
    
    public FavoriteToggle(Context context) 
    {
        super(context);
    }
    
    public FavoriteToggle(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public FavoriteToggle(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void handleEvent(String eventName, Map<String, String> params)
    {
        if(eventName.equals(DataManager.EVT_FavouriteUpdated))
        {
            // Events for other activities are ignored, so many toggles can share one broadcast.
            if(params.get("activityId").equals(m_activityId))
            {
                // Only the exact string "TRUE" counts as favourited; any other value, including
                // "true", unchecks the button.
                boolean isFavourited = params.get("isFavourited").equals("TRUE");
                setChecked(isFavourited);
            }
        }
        
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        DataManager.getInstance().addListener(DataManager.EVT_FavouriteUpdated, this);
    }

    @Override
    protected void onDetachedFromWindow() 
    {
        super.onDetachedFromWindow();
        DataManager.getInstance().removeListener(DataManager.EVT_FavouriteUpdated, this);
    }
    
    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // Listener is added on inflate and on each attach, and removed on detach.
        DataManager.getInstance().addListener(DataManager.EVT_FavouriteUpdated, this);
    }
    
    /**
     * Set the activity that this toggle button is associated to.
     */
    public void setActivityId(String activityId)
    {
        m_activityId = activityId;
        setChecked(DataManagerJNI.IsFavourited(m_activityId));
    }
    
    /**
     * Toggle the favorite status using DataManagerJNI.
     */
    @Override
    public void toggle()
    {
        // super.toggle() is not called, so the checked state is left for handleEvent to set once
        // the update event arrives.
        DataManagerJNI.ToggleFavourited(m_activityId);
    }
}
