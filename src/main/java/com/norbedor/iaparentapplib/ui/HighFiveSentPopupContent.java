/*
 * Fills in and dismisses the popup shown after a high five is sent. setChild builds the top label
 * from a string resource, putting the child's first name in place of "your child". It builds the
 * bottom label from a gendered resource with a pronoun inserted. Tapping the popup makes it
 * invisible.
 */
package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.norbedor.iaparentapplib.models.ChildProfile.Gender;

public class HighFiveSentPopupContent extends LinearLayout 
{
    public HighFiveSentPopupContent(Context context) 
    {
        super(context);
    }

    public HighFiveSentPopupContent(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public HighFiveSentPopupContent(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        
        // The listener is on this view, so view is the popup itself; INVISIBLE hides it but keeps
        // its layout space.
        setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                // Hide the popup when clicked
                view.setVisibility(View.INVISIBLE);                
            }
        });
        
    }

    /**
     * Set up the text based on the provided child.
     */
    public void setChild(ChildProfile child)
    {
        String genderPronoun = null;
        // Only MALE and FEMALE give a pronoun; for any other gender it stays null and the bottom
        // label keeps its layout text.
        switch(child.Gender)
        {
            case Gender.MALE:
                genderPronoun = "he";
                break;
            case Gender.FEMALE:
                genderPronoun = "she";
                break;
        }
        Context context = getContext();
        
        String highFiveSentText = context.getString(R.string.LIB_you_sent_a_high5);
        
        // An empty first name keeps the generic "your child" wording.
        if(!child.FirstName.isEmpty())
        {
            highFiveSentText = highFiveSentText.replace("your child", child.FirstName);
        }
        ((TextView) findViewById(R.id.high_5_top_label)).setText(highFiveSentText);
        
        if (genderPronoun != null)
        {
            String theyWill = context.getString(R.string.LIB_they_will_be_so_happy_gendered);
            // String.replace swaps the literal characters "%%s" rather than treating them as a
            // format specifier, so a pattern "%%s will be so happy" becomes "she will be so
            // happy".
            theyWill = theyWill.replace("%%s", genderPronoun);
            // Upper-cases only the first character, giving "She will be so happy".
            theyWill = theyWill.substring(0, 1).toUpperCase() + theyWill.substring(1);
            ((TextView) findViewById(R.id.high_5_bottom_label)).setText(theyWill);
        }
    }
}
