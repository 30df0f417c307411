package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;

import java.util.Map;

/**
 * ActionBar that appears when sharing happens. 
 * 
 * Slightly custom, the layout is inflated by xml but the background is drawn programmatically to account for Nine Patch image's centre content(not padding) becoming visible 
 * when view frame size is enlarged 
 * 
 */
public class SharingActionBar extends LinearLayout implements EventListener{


	private NinePatchDrawable m_background9PatchDrawable;
	private Rect m_paddingFromBackground = new Rect();
	private Drawable m_edgePointer;
	private Paint m_eraserPaint;
	private int m_preferedPointerOffsetFromLeft = 0;
	private View m_alignPointerWithThisView = null;
	private View m_shareBarContent;
	
	
	public SharingActionBar(Context context) {
		super(context);
		init();
	}
	
	public SharingActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public SharingActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}	
	
	/**
	 * Initialize required variables and the padding
	 */
	private void init(){
		m_background9PatchDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.lib_share_bar_bg);
		m_background9PatchDrawable.getPadding(m_paddingFromBackground);
		// Padding comes from the nine-patch so the content sits inside the drawn frame. onMeasure
		// adds the same padding back.
		setPadding(m_paddingFromBackground.left, m_paddingFromBackground.top, m_paddingFromBackground.right, m_paddingFromBackground.bottom);
		
		//Creates pointer & initialize paint object
		//TODO: check if the PopupWindow can clip the overdrawing of pointer so pointer can be dynamic during scrolling and animation
		m_edgePointer = getResources().getDrawable(R.drawable.lib_share_bar_pointer);
		m_eraserPaint = new Paint();
		m_eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		DataManager.getInstance().addListener(DataManager.EVT_SharingBarNeedsToClose, this);
	}

	/**
	 * updates the backing image based on the size and pointer position
	 */
	private void updateBackgroundImage() {
		int width = getWidth();
		int height = getHeight();

		// Size is zero before the first layout, and Bitmap.createBitmap rejects zero dimensions.
		if(height == 0 || width == 0)
			return;

		Bitmap backgroundImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(backgroundImage);
		m_background9PatchDrawable.setBounds(0, 0, width, height);
		m_background9PatchDrawable.draw(backgroundCanvas);

		int pointerHalfWidth = m_edgePointer.getIntrinsicWidth() / 2;
		// Clamps the pointer centre so the pointer stays inside the frame padding. With pointer
		// width 20, left and right padding 10 and width 300, the centre is kept in [20, 280]. An
		// offset of 5 becomes 20, and 400 becomes 280.
		int pointerCentre = Math.max(m_paddingFromBackground.left + pointerHalfWidth , Math.min(width - pointerHalfWidth -  m_paddingFromBackground.right, m_preferedPointerOffsetFromLeft)); 
		// The pointer sits on the bottom edge. Its area is cleared first with a CLEAR paint, so
		// the nine-patch does not show through the pointer's transparent pixels.
		Rect pointerRect = new Rect(pointerCentre - pointerHalfWidth, height - m_edgePointer.getIntrinsicHeight(), pointerCentre + pointerHalfWidth, height); 

		//Clear the background in the region where the arrow pointer is drawn
		backgroundCanvas.drawRect(pointerRect, m_eraserPaint);

		//Draw the arrow pointer on top
		m_edgePointer.setBounds(pointerRect);
		m_edgePointer.draw(backgroundCanvas);
		setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundImage));
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbedor.iaparentapplib.data.EventListener#handleEvent(java.lang.String, java.util.Map)
	 */
	@Override
	public void handleEvent(String evtType, Map<String, String> data) {
		if (evtType.equals(DataManager.EVT_SharingBarNeedsToClose)) {
			setVisibility(INVISIBLE);
		}		
	}

	public void horizontallyAlignPointerWith(View viewToAlignWith){

		m_alignPointerWithThisView = viewToAlignWith;
		// The offset is computed in onLayout, so a layout pass is requested here.
		requestLayout();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		m_shareBarContent = this.findViewById(R.id.share_bar_content);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		//TODO: Improve this if need to be called outside of layout
		if(m_alignPointerWithThisView != null){

			//Calculate the location of the view we are trying to align the pointer with relative to ourselves
			int[] alignViewLocationOnScreen = new int[2];
			m_alignPointerWithThisView.getLocationOnScreen(alignViewLocationOnScreen);
			int[] myLocationOnScreen = new int[2];
			this.getLocationOnScreen(myLocationOnScreen);
			// Anchor centre in this bar's coordinates. Anchor at screen x 500 and width 40, with
			// the bar at x 200, gives 320.
			int offsetXFromAlignViewToThis = alignViewLocationOnScreen[0] - myLocationOnScreen[0] + (m_alignPointerWithThisView.getWidth()/2);

			// The background is rebuilt only when the offset changes, because each rebuild
			// allocates a full-size bitmap.
			if(m_preferedPointerOffsetFromLeft != offsetXFromAlignViewToThis){
				m_preferedPointerOffsetFromLeft = offsetXFromAlignViewToThis;
				updateBackgroundImage();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Overrides LinearLayout's result with the share_bar_content child's size plus the
		// nine-patch padding. That child must exist in the inflated layout.
		setMeasuredDimension(resolveSizeAndState(m_shareBarContent.getMeasuredWidth() + m_paddingFromBackground.left + m_paddingFromBackground.right, widthMeasureSpec, 0),
				resolveSizeAndState(m_shareBarContent.getMeasuredHeight() + m_paddingFromBackground.top + m_paddingFromBackground.bottom, heightMeasureSpec, 0));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Every size change needs a new bitmap matching the new bounds.
		updateBackgroundImage();
	}
}
