/*
 * Panel showing a pin's name and description. Its background is a nine-patch with a pointer
 * drawable cut into the top edge. horizontallyAlignPointerWith records a view, and each layout
 * computes that view's horizontal midpoint in this panel's coordinates. When the midpoint changes,
 * the background bitmap is redrawn with the pointer there, kept within the background padding; a
 * size change also redraws it. showPinDetail fills the texts, puts the child's first name in place
 * of the template placeholder, and logs an analytics action.
 */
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
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.AnalyticsManager;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.norbedor.iaparentapplib.models.Pin;
import com.norbedor.iaparentapplib.models.PinTemplate;

public class PinDetailBar extends LinearLayout 
{
	private TextView m_pinHeader;
	private TextView m_pinDetail;

	private String m_earnedBy = null;
	private NinePatchDrawable m_background9PatchDrawable;
	private Drawable m_edgePointer;
	private Paint m_eraserPaint;

	private Rect m_paddingFromBackground = new Rect();

	private int m_preferedPointerOffsetFromLeft;
	private View m_alignPointerWithThisView;
	
	public PinDetailBar(Context context) {
		super(context);
		init();
	}

	public PinDetailBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PinDetailBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The padding is taken from the nine-patch so children sit inside its content area; the same
	 * rectangle later limits where the pointer may go.
	 */
	private void init()
	{
		m_preferedPointerOffsetFromLeft = 0;
		m_alignPointerWithThisView = null;

		m_background9PatchDrawable = (NinePatchDrawable)getResources().getDrawable(R.drawable.lib_pin_detail_bg);
		m_background9PatchDrawable.getPadding(m_paddingFromBackground);
		setPadding(m_paddingFromBackground.left, m_paddingFromBackground.top, m_paddingFromBackground.right, m_paddingFromBackground.bottom);

		m_edgePointer = getResources().getDrawable(R.drawable.lib_pin_detail_pointer);

		m_eraserPaint = new Paint();
		// CLEAR mode makes every pixel this paint covers fully transparent, which punches a hole
		// in the background before the pointer is drawn.
		m_eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	private void updateBackgroundImage()
	{
		int width = getWidth();
		int height = getHeight();

		// Skipped while either size is 0, because Bitmap.createBitmap rejects zero dimensions;
		// onSizeChanged calls it again once real sizes exist.
		if (height != 0 && width != 0)
		{
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);			
			m_background9PatchDrawable.setBounds(0, 0, width, height);
			m_background9PatchDrawable.draw(canvas);			

			int pointerHalfWidth = m_edgePointer.getIntrinsicWidth()/2;

			// Keeps the pointer inside the padded area: with width 300, left and right padding 20
			// and a 40-pixel pointer (half 20), the center stays in 40..260, so a preference of 10
			// gives 40, 500 gives 260 and 150 stays 150.
			int pointerOffsetFromLeft = Math.max(m_paddingFromBackground.left + pointerHalfWidth,							
					Math.min(width - pointerHalfWidth - m_paddingFromBackground.right, m_preferedPointerOffsetFromLeft));

			// The rectangle spans the pointer's width at the top edge; it is cleared first so the
			// pointer's transparent parts show what is behind the panel, not the background.
			Rect eraserRect = new Rect(pointerOffsetFromLeft-pointerHalfWidth, 0, pointerOffsetFromLeft+pointerHalfWidth, m_edgePointer.getIntrinsicHeight());
			canvas.drawRect(eraserRect, m_eraserPaint);
			m_edgePointer.setBounds(eraserRect);
			m_edgePointer.draw(canvas);

			setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
		}
	}
	
	public void horizontallyAlignPointerWith(View viewToAlign)
	{
		m_alignPointerWithThisView = viewToAlign;
		requestLayout();
	}

	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();

		m_pinHeader = (TextView)findViewById(R.id.pin_detail_header);
		m_pinDetail = (TextView)findViewById(R.id.pin_detail_text);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		super.onLayout(changed, l, t, r, b);

		// Both screen positions are subtracted to get the midpoint in this panel's coordinates.
		// For example, a view at screen x 400 with width 60 over a panel at x 100 gives 330. The
		// bitmap is rebuilt only when that value changes.
		if (m_alignPointerWithThisView != null)
		{
			int[] alignViewTopLeft = new int[2];
			m_alignPointerWithThisView.getLocationOnScreen(alignViewTopLeft);
	
			int[] containerTopLeft = new int[2];
			getLocationOnScreen(containerTopLeft);
	
			int alignViewMidPoint = alignViewTopLeft[0] - containerTopLeft[0] + m_alignPointerWithThisView.getWidth()/2;
			
			if(m_preferedPointerOffsetFromLeft != alignViewMidPoint)
			{
				m_preferedPointerOffsetFromLeft = alignViewMidPoint;
				updateBackgroundImage();
			}
		}
	}
	
	/**
	 * Width asks for the parent size plus the background's left and right padding and is then
	 * resolved against the spec. For example, AT_MOST 320 with padding 16+16 asks for 352 and gets
	 * 320 marked too small, while UNSPECIFIED gets 352; height keeps what super measured.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int idealWidth = parentWidth + m_paddingFromBackground.left + m_paddingFromBackground.right;
		int actualWidth = resolveSizeAndState(idealWidth, widthMeasureSpec, 0);

		int idealHeight = getMeasuredHeight();
		int actualHeight = resolveSizeAndState(idealHeight, heightMeasureSpec, 0);

		setMeasuredDimension(actualWidth, actualHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// The background bitmap is sized to the view, so it has to be rebuilt for each new size.
		updateBackgroundImage();
	}

	public void showPinDetail(Pin pin)
	{
		// The name of the child who earned this pin, looked up for each pin.
		ChildProfile profile = ChildDataManagerJNI.GetChildProfile(pin.ChildId);
		m_earnedBy = profile != null ? profile.FirstName : null;


		String desc = pin.Template.Description;

		if (m_earnedBy != null)
		{
			// Without a profile the placeholder is left in the description as it is.
			desc = desc.replace(PinTemplate.NAME_PLACEHOLDER, m_earnedBy);
		}

		m_pinHeader.setText(pin.Template.Name);
		m_pinDetail.setText(desc);

		AnalyticsManager.LogParentPortalAction("profile_page_open_pin", pin.Template.Id, "");
	}
}
