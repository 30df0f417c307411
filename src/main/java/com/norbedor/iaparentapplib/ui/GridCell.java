/*
 * A square cell for a GridLayout that shows an image fetched by URL, with a spinner while it
 * loads. setImage records the URL, blanks the image and asks ImageDataManager to load it. When
 * DataManager later raises EVT_ImageLoaded for a matching URL, handleEvent takes the bitmap from
 * the memory cache and hides the spinner. The listener is registered on inflate and on attach and
 * removed on detach. onFinishInflate must run before setImage, because setImage uses the image
 * view that it looks up.
 */
package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.data.ImageDataManager;

import java.util.Map;

public class GridCell extends FrameLayout implements EventListener
{
	private ProgressBar m_loadingSpinner;
	private ImageView m_image;
	/**
	 * Null until setImage is called, so no loaded event can match a cell that never asked for an
	 * image.
	 */
	private String m_imageUrl = null;
	
    public GridCell(Context context) 
    {
        super(context);
    }

    public GridCell(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public GridCell(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
    
    private void hideLoading()
    {
        if (m_loadingSpinner != null)
        {
            m_loadingSpinner.setVisibility(View.GONE);
        }
    }
    
    private void showLoading()
    {
        if (m_loadingSpinner != null)
        {
            m_loadingSpinner.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Returns the view associated with this cell.
     * @return View
     */
    public View getView()
    {
    	return this;
    }
  
    @Override
    public void handleEvent(String eventName, Map<String, String> params)
    {
        if (eventName.equals(DataManager.EVT_ImageLoaded))
        {
            String url = params.get("url");
            // The empty check skips events with no URL, and the comparison drops results meant for
            // other cells or for an image this cell has since replaced.
            if (!url.isEmpty() && url.equals(m_imageUrl))
            {
                Bitmap b = ImageDataManager.getInstance().getBitmapFromMemCache(url);
                ImageView imageView = (ImageView) findViewById(R.id.grid_cell_image);
                imageView.setImageBitmap(b);
                hideLoading();
            }
        }
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        DataManager.getInstance().addListener(DataManager.EVT_ImageLoaded, this);
    }

    @Override
    protected void onDetachedFromWindow() 
    {
        super.onDetachedFromWindow();
        DataManager.getInstance().removeListener(DataManager.EVT_ImageLoaded, this);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        
        m_loadingSpinner = (ProgressBar) findViewById(R.id.grid_cell_spinner);
        m_image = (ImageView) findViewById(R.id.grid_cell_image);
        DataManager.getInstance().addListener(DataManager.EVT_ImageLoaded, this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Defaults to one column, so a cell outside a GridLayout takes the full available width.
        int columnCount = 1;
        
        ViewParent parent = getParent(); 
        if(parent instanceof GridLayout )
        {
            GridLayout layout = (GridLayout) parent;
            columnCount = layout.getColumnCount();
        }
        else
        {
            Log.w("GridCell", "GridCells are intended to be used in a GridLayout");
        }
        
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);        
        // For example, 1080 px available across 3 columns gives 360 px, and integer division drops
        // any remainder.
        int cellSide = availableWidth / columnCount;
        
        int cellMeasureSpec = MeasureSpec.makeMeasureSpec(cellSide, MeasureSpec.EXACTLY);
        // The same exact spec is used for both dimensions, so the cell is square whatever height
        // was offered.
        super.onMeasure(cellMeasureSpec, cellMeasureSpec);
    }
    
    /**
     * Set the image from the given url
     */
    public void setImage(String url)
    {
        // Passes 0 for both forced dimensions.
        setImage(url, 0, 0);
    }

    /**
     * Set the image from the given url asynchronously
     */
    protected final void setImage(String url, int forceWidth, int forceHeight)
    {
        m_imageUrl = url;
        // Cleared first so the previous image is not shown while the new one loads, or at all when
        // the URL is empty.
        m_image.setImageResource(android.R.color.transparent);
        
        if (m_imageUrl != null && m_imageUrl.length() > 0)
        {
            // Show loading spinner while fetching new image
            showLoading();

            ImageDataManager.getInstance().loadImage(m_imageUrl, forceWidth, forceHeight, false);
        }
        else
        {
            hideLoading();
        }
    }
}
