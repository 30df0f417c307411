/*
 * Displays one comment with the poster's avatar, name and text, plus either a delete control for
 * the logged-in poster or a report/unreport toggle for everyone else. Each action first shows a
 * yes/no dialog, and only the yes button calls CommentManager. Report and unreport update the
 * model flag and the icon right away, before the request, while deletion switches to a deleted
 * placeholder only after a delete-successful event with this comment's id. setModel must run after
 * inflation, since it uses the views found in onFinishInflate, and before any click or event,
 * since both read m_model.
 */
package com.norbedor.iaparentapplib.ui.comments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.CommentManager;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.models.Comment;

import java.util.Map;

public class CommentView extends RelativeLayout implements EventListener {
    /**
     * Used for dialogs, strings, resources and the CommentManager calls.
     */
    private Context m_context;

    private ImageView m_avatar;
    private TextView m_posterName;
    private TextView m_comment;
    private LinearLayout m_reportButtonArea;
    private LinearLayout m_deleteButtonArea;
    private ImageView m_reportButtonIcon;
    private TextView m_reportButtonText;

    private Comment m_model;

    public CommentView(Context context) {
        super(context);
        m_context = context;
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
    }

    public CommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_context = context;
    }

    /**
     * The negative button has a null listener, so "No" just dismisses; even "Yes" leaves the view
     * unchanged until the delete-successful event arrives.
     */
    private void displayDeletePrompt() {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommentManager.getInstance().deleteComment(m_context, m_model.Id, m_model.ActivityId);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(m_context)
                .setMessage(m_context.getString(R.string.LIB_confirm_delete_comment_message))
                .setNegativeButton(m_context.getString(R.string.LIB_no), null)
                .setPositiveButton(m_context.getString(R.string.LIB_yes), yesListener);

        builder.show();
    }

    /**
     * The model and icon are flipped before the request is sent; nothing here changes them back if
     * the request fails.
     */
    private void displayReportPrompt() {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_model.IsReported = true;
                setReportFlag(true);
                CommentManager.getInstance().reportComment(m_context, m_model.Id);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(m_context)
                .setMessage(m_context.getString(R.string.LIB_confirm_report_message))
                .setNegativeButton(m_context.getString(R.string.LIB_no), null)
                .setPositiveButton(m_context.getString(R.string.LIB_yes), yesListener);

        builder.show();
    }

    /**
     * Mirrors the report prompt: the flag is cleared and the grey icon shown before the unreport
     * request is sent.
     */
    private void displayUnreportPrompt() {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_model.IsReported = false;
                setReportFlag(false);
                CommentManager.getInstance().unreportComment(m_context, m_model.Id);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(m_context)
                .setMessage(m_context.getString(R.string.LIB_confirm_unreport_message))
                .setNegativeButton(m_context.getString(R.string.LIB_no), null)
                .setPositiveButton(m_context.getString(R.string.LIB_yes), yesListener);

        builder.show();
    }

    /**
     * Hides the report area so that only one control is visible for the poster's own comment.
     */
    private void initDeleteButton() {
        m_reportButtonArea.setVisibility(View.GONE);
        m_deleteButtonArea.setVisibility(View.VISIBLE);

        m_deleteButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDeletePrompt();
            }
        });
    }

    /**
     * The icon and text views are looked up only here, so setReportFlag works only after this has
     * run. The click reads the current model flag, so each confirmed action toggles between the
     * report and unreport prompts.
     */
    private void initReportButton() {
        m_deleteButtonArea.setVisibility(View.GONE);

        m_reportButtonIcon = (ImageView)findViewById(R.id.comment_view_report_btn_icon);
        m_reportButtonText = (TextView)findViewById(R.id.comment_view_report_btn_text);
        m_reportButtonArea = (LinearLayout)findViewById(R.id.comment_view_report_btn_area);
        m_reportButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!m_model.IsReported) {
                    displayReportPrompt();
                }
                else {
                    displayUnreportPrompt();
                }
            }
        });
        // Brings the icon and label in line with the model's initial report state.
        setReportFlag(m_model.IsReported);
    }

    /**
     * Red flag with the reported label, or grey flag with the report label.
     */
    private void setReportFlag(boolean isReported) {
        if (isReported) {
            m_reportButtonIcon.setImageResource(R.drawable.lib_flag_red);
            m_reportButtonText.setText(getResources().getString(R.string.LIB_reported));
        }
        else {
            m_reportButtonIcon.setImageResource(R.drawable.lib_flag_grey);
            m_reportButtonText.setText(getResources().getString(R.string.LIB_report));
        }
    }

    /**
     * Looks up both containers on each call and keeps exactly one of them visible.
     */
    private void setViewDeleted(boolean isDeleted) {
        LinearLayout commentView = (LinearLayout)findViewById(R.id.comment_view);
        LinearLayout deletedView = (LinearLayout)findViewById(R.id.deleted_comment_view);

        if (isDeleted) {
            commentView.setVisibility(View.GONE);
            deletedView.setVisibility(View.VISIBLE);
        }
        else {
            commentView.setVisibility(View.VISIBLE);
            deletedView.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleEvent(String eventType, Map<String, String> eventData) {
        if (eventType.equals(DataManager.EVT_CommentDeleteSuccessful)) {
            // Every comment view receives each deletion event, so the id match selects the one to
            // change; setting the model flag as well keeps it deleted if setModel is called again
            // with the same object.
            if (eventData.get("commentId").equals(m_model.Id)) {
                m_model.DeletedByUser = true;
                setViewDeleted(true);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        DataManager.getInstance().removeListener(DataManager.EVT_CommentDeleteSuccessful, this);
    }

    @Override
    public void onFinishInflate() {
        m_avatar = (ImageView)findViewById(R.id.comment_view_avatar);
        m_posterName = (TextView)findViewById(R.id.comment_view_poster);
        m_comment = (TextView)findViewById(R.id.comment_view_comment);
        m_reportButtonArea = (LinearLayout)findViewById(R.id.comment_view_report_btn_area);
        m_deleteButtonArea = (LinearLayout)findViewById(R.id.comment_view_delete_btn_area);

        DataManager.getInstance().addListener(DataManager.EVT_CommentDeleteSuccessful, this);
    }

    public void setModel(Comment model) {
        m_model = model;

        // Falls back to the default avatar when the poster has no avatar or no small bitmap.
        if (m_model.Poster.UserAvatar != null && m_model.Poster.UserAvatar.SmallAvatarBitmap != null) {
            m_avatar.setImageBitmap(m_model.Poster.UserAvatar.SmallAvatarBitmap);
        }
        else {
            m_avatar.setImageDrawable(m_context.getResources().getDrawable(R.drawable.lib_default_avatar));
        }

        m_posterName.setText(model.Poster.Name);
        m_comment.setText(model.Comment);

        // Deletion by a moderator or by the user shows the same placeholder; the else branch
        // undoes an earlier deleted state if setModel is called again on this view.
        if (m_model.DeletedByModerator || m_model.DeletedByUser) {
            setViewDeleted(true);
        }
        else {
            setViewDeleted(false);
        }

        // The delete control appears only when a user is logged in and the poster's id equals
        // theirs; logged-out users and other posters get the report toggle.
        if (LoginManager.getInstance().isLoggedIn() &&
                m_model.Poster.Id.equals(LoginManager.getInstance().getCurrentUser().Id)) {
            initDeleteButton();
        }
        else {
            initReportButton();
        }
    }
}
