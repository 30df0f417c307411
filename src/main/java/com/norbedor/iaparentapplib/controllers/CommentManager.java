/*
 * Calls the comment endpoints for an activity: loading pages of comments, posting, deleting,
 * reporting and unreporting. Loaded comments build up in one shared list that getLoadedComments
 * exposes. loadComments appends each page through handleGetCommentsResponse, and
 * clearLoadedComments empties the list before a fresh load. Outcomes reach the UI through
 * DataManager events. A failed delete, and every report or unreport result, also shows an
 * AlertDialog on the caller's Context.
 */
package com.norbedor.iaparentapplib.controllers;

import android.app.AlertDialog;
import android.content.Context;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.jni.PlatformInterface_JNI;
import com.norbedor.iaparentapplib.models.Comment;
import com.norbedor.iaparentapplib.models.User;
import com.norbedor.iaparentapplib.web.JavaCallback;
import com.norbedor.iaparentapplib.web.RESTClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentManager
{
    private static CommentManager s_instance;

    /**
     * Shared across activities and never cleared by the loaders, so comments from different loads
     * mix unless clearLoadedComments runs in between.
     */
    private List<Comment> m_loadedComments;

    private CommentManager()
    {
        m_loadedComments = new ArrayList<Comment>();
    }

    public static CommentManager getInstance()
    {
        if ( s_instance == null )
            s_instance = new CommentManager();
        return s_instance;
    }

    /**
     * Appends each entry of the "comments" array to the shared list, then uses "hasMoreComments"
     * to choose between the add and remove load-more events.
     */
    private void handleGetCommentsResponse(String activityId, String response)
    {
        try
        {
            JSONObject jsonDocument = new JSONObject(response);
            // getJSONArray throws when "comments" is missing, so nothing is added and the flow
            // jumps to the empty catch.
            JSONArray commentsInfo = jsonDocument.getJSONArray("comments");
            for (int i = 0; i < commentsInfo.length(); ++i)
            {
                JSONObject json_comment = commentsInfo.getJSONObject(i);
                Comment comment = new Comment(json_comment);
                m_loadedComments.add(comment);
            }

            // getBoolean throws when the key is missing, which skips both load-more events.
            if ( jsonDocument.getBoolean("hasMoreComments") )
                DataManager.getInstance().dispatchEvent(DataManager.EVT_AddLoadMoreCommentsButton, null);
            else
                DataManager.getInstance().dispatchEvent(DataManager.EVT_RemoveLoadMoreCommentsButton, null);

        }
        catch (JSONException e) { }

        // Sent for every response, including a malformed one. In that case, comments parsed before
        // the failure stay in the list and neither load-more event goes out.
        Map<String, String> eventInfo = new HashMap<String, String>();
        eventInfo.put("activityId", activityId);
        DataManager.getInstance().dispatchEvent(DataManager.EVT_CommentsLoaded, eventInfo);
    }

    public void clearLoadedComments()
    {
        m_loadedComments.clear();
    }

    public void deleteComment(final Context context, final String commentId, String activityId)
    {
        RESTClient restClient = RESTClient.getInstance();
        // For activity "a1" and comment "c9" the path is "/comment/a1/delete/c9".
        String path = "/comment/" + activityId + "/delete/" + commentId;

        restClient.performDELETERequest(RESTClient.getServerUrl(),
                                        path,
                                        new JavaCallback()
                                        {
                                             @Override
                                             public void run()
                                             {
                                                 // Success only announces the id; the comment stays
                                                 // in the loaded list held here.
                                                 if ( m_success == true )
                                                 {
                                                     Map<String, String> eventInfo = new HashMap<String, String>();
                                                     eventInfo.put("commentId", commentId);
                                                     DataManager.getInstance().dispatchEvent(DataManager.EVT_CommentDeleteSuccessful, eventInfo);
                                                 }
                                                 else
                                                 {
                                                     // The failure dialog is built on the passed Context,
                                                     // so that Context must be able to host a dialog,
                                                     // such as an Activity.
                                                     new AlertDialog.Builder(context)
                                                            .setMessage(context.getResources().getString(R.string.LIB_comment_delete_error))
                                                            .setPositiveButton(context.getString(R.string.LIB_ok), null)
                                                            .show();
                                                 }
                                      }
                                 });
    }

    public List<Comment> getLoadedComments()
    {
        // Returns the live list rather than a copy, so changes made by callers show up in later
        // reads.
        return m_loadedComments;
    }

    public void loadComments(final String activityId, String earliestCommentDate)
    {
        RESTClient restClient = RESTClient.getInstance();

        String path = "/comments/" + activityId + "/";
        // Without a timestamp the first page is fetched. With one, such as "123", the path gets
        // "?olderThanTimeStamp=123" to page further back.
        if ( ( earliestCommentDate != null ) && ( earliestCommentDate.isEmpty() == false ) )
            path += "?olderThanTimeStamp=" + earliestCommentDate;

        restClient.performGETRequest(RESTClient.getServerUrl(),
                                     path,
                                     new JavaCallback()
                                     {
                                         @Override
                                         public void run()
                                         {
                                            // The response is handed over whether or not the
                                            // request succeeded; an unparseable body is handled
                                            // like any other malformed one.
                                            handleGetCommentsResponse(activityId, m_response);
                                         }
                                     });
    }

    public void postComment(final String activityId, final String comment)
    {
        // The offline and signed-out checks come first so that no request is made. Both dispatch
        // EVT_CommentFailed with null params, which differs from the server-failure case below,
        // where display_toast is set.
        if (!PlatformInterface_JNI.isOnline()) {
            PlatformInterface_JNI.displayConnectivityPrompt();
            DataManager.getInstance().dispatchEvent(DataManager.EVT_CommentFailed, null);
        }
        else if (!LoginManager.getInstance().isLoggedIn()) {
            // The log-in prompt is shown on MainActivityLib's instance rather than on a passed
            // Context.
            LoginManager.getInstance().displayLogInPrompt(MainActivityLib.GetInstance());
            DataManager.getInstance().dispatchEvent(DataManager.EVT_CommentFailed, null);
        }
        else {
            // The user is captured here and reused in the callback, so the created event names
            // this poster even if the session changes before the reply.
            final User currentUser = LoginManager.getInstance().getCurrentUser();

            RESTClient restClient = RESTClient.getInstance();

            JSONObject json_data = new JSONObject();
            try {
                json_data.put("comment", comment);
                json_data.put("poster_swid", currentUser.Id);
                json_data.put("poster_name", currentUser.Name);
            } catch (JSONException e) {
                // A put failure only prints the trace, and the request still goes out with
                // whatever fields were set.
                e.printStackTrace();
            }

            String path = "/comment/" + activityId + "/upsert";
            restClient.performPOSTRequest(RESTClient.getServerUrl(),
                    path,
                    json_data.toString(),
                    new JavaCallback() {
                        @Override
                        public void run() {
                            if (m_success) {
                                Map<String, String> eventInfo = new HashMap<String, String>();
                                eventInfo.put("comment_activity_id", activityId);
                                eventInfo.put("comment_poster_swid", currentUser.Id);
                                eventInfo.put("comment_poster_name", currentUser.Name);
                                eventInfo.put("comment_poster_avatar", currentUser.UserAvatar.SmallAvatarUrl);
                                eventInfo.put("comment_content", comment);
                                // The response body is used as the new comment's id. The status
                                // flags are the strings "false" because event params are a Map of
                                // String to String.
                                eventInfo.put("comment_id", m_response);
                                eventInfo.put("comment_is_reported", "false");
                                eventInfo.put("comment_is_deleted_by_user", "false");
                                eventInfo.put("comment_is_deleted_by_moderator", "false");
                                DataManager.getInstance().dispatchEvent(DataManager.EVT_CommentCreated, eventInfo);
                            } else {
                                Map<String, String> eventInfo = new HashMap<String, String>();
                                eventInfo.put("display_toast", "true");
                                DataManager.getInstance().dispatchEvent(DataManager.EVT_CommentFailed, eventInfo);
                            }
                        }
                    });
        }
    }

    /**
     * Sends an empty POST body; the comment id travels only in the path.
     */
    public void reportComment(final Context context, final String commentId)
    {
        RESTClient restClient = RESTClient.getInstance();

        String path = "/reportedcomments/insert/" + commentId;

        restClient.performPOSTRequest(RESTClient.getServerUrl(),
                                      path,
                                      "",
                                      new JavaCallback()
                                      {
                                          @Override
                                          public void run()
                                          {
                                            String message = "";

                                            // The report counts as done only when the request
                                            // succeeds and the body is exactly "true". Any other
                                            // body, such as "false", takes the failure branch.
                                            if (this.m_success == true && m_response.equals("true"))
                                            {
                                                message = context.getResources().getString(R.string.LIB_comment_reported);
                                            }
                                            else
                                            {
                                                message = context.getResources().getString(R.string.LIB_comment_report_failed);
                                                DataManager.getInstance().dispatchEvent(DataManager.EVT_CommentReportingFailed, null);
                                            }

                                            // The dialog is shown for both outcomes, after the
                                            // failure event when there is one.
                                            new AlertDialog.Builder(context)
                                                .setMessage(message)
                                                .setPositiveButton(context.getString(R.string.LIB_ok), null)
                                                .show();
                                          }
                                      });
    }

    public void unreportComment(final Context context, final String commentId)
    {
        RESTClient restClient = RESTClient.getInstance();

        // Mirrors reportComment with the delete path, and success again needs the body "true".
        String path = "/reportedcomments/delete/" + commentId;

        restClient.performPOSTRequest(RESTClient.getServerUrl(),
                                      path,
                                      "",
                                      new JavaCallback()
                                      {
                                          @Override
                                          public void run()
                                          {
                                            String message = "";

                                            if (this.m_success == true && m_response.equals("true"))
                                            {
                                                message = context.getResources().getString(R.string.LIB_comment_unreported);
                                            }
                                            else
                                            {
                                                message = context.getResources().getString(R.string.LIB_comment_unreport_failed);
                                                DataManager.getInstance().dispatchEvent(DataManager.EVT_CommentUnreportingFailed, null);
                                            }

                                            new AlertDialog.Builder(context)
                                                .setMessage(message)
                                                .setPositiveButton(context.getString(R.string.LIB_ok), null)
                                                .show();
                                          }
                                      });
    }
}
