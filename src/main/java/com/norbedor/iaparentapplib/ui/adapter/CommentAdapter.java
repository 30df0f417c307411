/*
 * Supplies CommentView rows to a list from a comment list the adapter owns. That list starts empty
 * and grows only through insertComment.
 */
package com.norbedor.iaparentapplib.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.models.Comment;
import com.norbedor.iaparentapplib.ui.comments.CommentView;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter
{
   List<Comment> m_comments;
   LayoutInflater m_inflater;

   public CommentAdapter(Context context)
   {
      m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      m_comments = new ArrayList<Comment>();
   }

   @Override
   public int getCount()
   {
      return m_comments.size();
   }

   @Override
   public Object getItem(int i)
   {
      return m_comments.get(i);
   }

   @Override
   public long getItemId(int i)
   {
      // Ids are positions, so a comment's id shifts whenever another comment is inserted before
      // it.
      return i;
   }

   @Override
   public View getView(int i, View view, ViewGroup viewGroup)
   {
      CommentView commentView;
      if (null == view)
      {
         // Inflated against the parent without being attached, because the list adds the row
         // itself; recycled rows are cast back to CommentView and rebound.
         commentView = (CommentView)m_inflater.inflate(R.layout.lib_comment_view, viewGroup, false);
      }
      else
      {
         commentView = (CommentView)view;
      }
      commentView.setModel((Comment)getItem(i));
      return commentView;
   }

   public void insertComment(Comment comment, int index)
   {
      // Index must run from 0 to getCount(); 0 puts the comment first. Nothing here notifies the
      // list, so the caller has to call notifyDataSetChanged for the row to appear.
      m_comments.add(index, comment);
   }
}
