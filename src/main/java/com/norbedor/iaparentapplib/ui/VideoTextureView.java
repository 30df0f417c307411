/*
 * Plays one video inside a TextureView. The view registers itself as its own surface listener.
 * When the surface becomes available, it builds a MediaPlayer from the source, looping flag and
 * completion listener that were set beforehand, then prepares and starts it synchronously.
 * Detaching from the window releases the player. The three setters must be called before the
 * surface appears, because their values are read only at that moment.
 */
package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class VideoTextureView extends TextureView implements MediaPlayer.OnErrorListener, TextureView.SurfaceTextureListener
{
   private Uri m_source;
   private boolean m_isLooping = false;

   private MediaPlayer m_mediaPlayer;
   private MediaPlayer.OnCompletionListener m_completionListener;

   public VideoTextureView(Context context)
   {
      this(context, null);
   }

   public VideoTextureView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public VideoTextureView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      // Registering itself makes onSurfaceTextureAvailable below the only place where a player is
      // created and started.
      setSurfaceTextureListener(this);
   }


   @Override
   protected void onDetachedFromWindow()
   {
      if (null != m_mediaPlayer)
      {
         // Release the previous instance.
         m_mediaPlayer.release();
         // Nulling the field stops a second detach from releasing the same player again.
         m_mediaPlayer = null;
      }

      super.onDetachedFromWindow();
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      Log.e("VideoTextureView", "Video playback error: " + what + ", " + extra);
      // Returning true marks the error as handled, so MediaPlayer does not go on to call the
      // completion listener.
      return true;
   }

   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
      Surface s = new Surface(surfaceTexture);


      try {



         m_mediaPlayer = new MediaPlayer();
         m_mediaPlayer.setOnCompletionListener(m_completionListener);
         m_mediaPlayer.setOnErrorListener(this);
         m_mediaPlayer.setLooping(m_isLooping);
         // m_source is read here, so setSource has to run before the surface becomes available.
         m_mediaPlayer.setDataSource(this.getContext(), m_source);
         m_mediaPlayer.setSurface(s);
         // prepare() is synchronous, so this callback waits until the media is ready before
         // start() runs.
         m_mediaPlayer.prepare();
         m_mediaPlayer.start();
      }catch (IllegalArgumentException e) {
         e.printStackTrace();
      }catch (SecurityException e) {
         e.printStackTrace();
      }catch (IllegalStateException e) {
         e.printStackTrace();
         m_mediaPlayer.reset();
      }catch (IOException e) {
         e.printStackTrace();
      }
      // The player keeps its own hold on the surface once it is set, so this one is released.
      s.release();
   }

   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
      // Returning true lets the TextureView release the SurfaceTexture itself; the player is
      // neither stopped nor released here.
      return true;
   }

   @Override
   public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

   }

   @Override
   public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

   }


   public void setLooping(boolean looping)
   {
      m_isLooping = looping;
   }

   public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
   {
      m_completionListener = listener;
   }

   public void setSource(Uri source)
   {
      m_source = source;
   }
}
