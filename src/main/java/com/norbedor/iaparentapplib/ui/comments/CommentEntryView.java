/*
 * Provides a text field and submit button for posting a comment on one activity, keeping the
 * button enabled only while the field has text and no post is pending. Clicking submit sets a
 * pending flag, disables the button and hands the activity id and text to CommentManager. The
 * outcome comes back as DataManager events handled in handleEvent, which clears the pending flag
 * and then either empties the field or re-enables the button and may show a toast. setActivity
 * must be called before a submit or a created event, since both read the activity id.
 */
package com.norbedor.iaparentapplib.ui.comments;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.CommentManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.models.Activity;

import java.util.Map;

public class CommentEntryView extends LinearLayout implements EventListener {
    private EditText m_commentEntryField;
    private Button m_submitButton;
    private Activity m_activity;
    /**
     * True from a submit click until a created event for this activity or any failure event
     * arrives; while it is true, typing cannot re-enable the button.
     */
    private boolean m_isPosting = false;

    public CommentEntryView(Context context) {
        super(context);
    }

    public CommentEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentEntryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The enabled state and the background change together; the disabled color has the same RGB
     * with alpha 0x88 instead of 0xff, so it looks faded.
     */
    private void setSubmitButtonEnabled(boolean isEnabled) {
        m_submitButton.setEnabled(isEnabled);

        if (isEnabled) {
            m_submitButton.setBackgroundColor(0xffbf1e2d);
        }
        else {
            m_submitButton.setBackgroundColor(0x88bf1e2d);
        }
    }

    @Override
    public void handleEvent(String eventType, Map<String, String> eventData) {
        if (eventType.equals(DataManager.EVT_CommentCreated)
                && eventData.get("comment_activity_id").equals(m_activity.Id)) {
            // Clearing the text also fires onTextChanged, which disables the button for the now
            // empty field. A comment posted on another activity leaves the field alone.
            m_isPosting = false;
            m_commentEntryField.setText("");
            setSubmitButtonEnabled(false);
        }
        else if (eventType.equals(DataManager.EVT_CommentFailed)) {
            m_isPosting = false;
            setSubmitButtonEnabled(true);

            // The toast shows only when the event data has display_toast set to "true"; a missing
            // key or any other value re-enables the button without a message.
            if (eventData != null && eventData.containsKey("display_toast")) {
                if (eventData.get("display_toast").equals("true")) {
                    Toast toast = Toast.makeText(getContext(),
                            getContext().getString(R.string.LIB_unable_to_submit_comment),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Listening follows window attachment, and onDetachedFromWindow removes registrations for
        // the same two events.
        DataManager.getInstance().addListener(DataManager.EVT_CommentCreated, this);
        DataManager.getInstance().addListener(DataManager.EVT_CommentFailed, this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        DataManager.getInstance().removeListener(DataManager.EVT_CommentCreated, this);
        DataManager.getInstance().removeListener(DataManager.EVT_CommentFailed, this);
    }

    @Override
    public void onFinishInflate() {
        m_commentEntryField = (EditText)findViewById(R.id.comment_entry_field);
        m_submitButton = (Button)findViewById(R.id.comment_submit_btn);

        // The button starts disabled; from here on only the text watcher and the events decide its
        // state.
        setSubmitButtonEnabled(false);

        m_commentEntryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables the button, including text that is only spaces,
                // unless a post is still pending.
                setSubmitButtonEnabled(!m_isPosting && !m_commentEntryField.getText().toString().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        m_submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the post so that any text change while the request is
                // pending keeps the button disabled.
                m_isPosting = true;
                setSubmitButtonEnabled(false);
                CommentManager.getInstance().postComment(
                        m_activity.Id, m_commentEntryField.getText().toString());
            }
        });

        DataManager.getInstance().addListener(DataManager.EVT_CommentCreated, this);
        DataManager.getInstance().addListener(DataManager.EVT_CommentFailed, this);
    }

    /**
     * Its id is sent with each new comment and matched against created events.
     */
    public void setActivity(Activity activity) {
        m_activity = activity;
    }
}
