/*
 * Loads images into ImageViews through a memory cache, a disk cache and a background loader.
 * setBitmap draws a bitmap already in memory at once. Otherwise it shows the bundled face image,
 * queues a LoadRequest keyed by a file name derived with Util.md5 from the URL, and releases the
 * semaphore once. The single LoaderThread takes one request per permit, decodes the cached file or
 * downloads it through ServerManager first, puts the bitmap in the LRU map and posts it to the
 * view on the UI thread. m_queuedViews keeps only the newest request per view, so a late load
 * never overwrites a newer image.
 */
package com.valneno.imvu2go;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class BitmapCache
{
	private static final String TAG = "imvu2go.BitmapCache";

   /**
    * Static, so one instance's constructor lowers it for all instances. The LRU reads it at
    * eviction time, so the value set in the constructor applies even though the map was created
    * before that.
    */
   private static int BITMAP_COUNT = 16;

   private Activity  m_activity = null;
   private File      m_cachePath = null;
   
   private LRUCache  m_bitmapCache = new LRUCache(BITMAP_COUNT);
   /**
    * Placeholder shown while loading and when a file won't decode.
    */
   private Bitmap    m_face = null;
   
   private LoaderThread        m_loaderThread = new LoaderThread();
   /**
    * Starts with no permits; each queued request releases one, so the loader sleeps while nothing
    * is queued.
    */
   private Semaphore           m_loaderSemaphore = new Semaphore(0);
   /**
    * Guarded by its own monitor, which also covers m_queuedViews.
    */
   private Queue<LoadRequest>  m_requestQueue = new LinkedList<LoadRequest>();
   // Each waiting view with its newest request; only that request draws into it
   private Map<ImageView, LoadRequest> m_queuedViews = new HashMap<ImageView, LoadRequest>();
   
  private class LRUCache extends LinkedHashMap<String, Bitmap>
  {
      public LRUCache(int capacity)
      {
          // Access order true: each get or put moves the entry to the young end, so eviction drops
          // the least recently used bitmap.
          super(capacity + 1, 1.0f, true);
      }

      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
      {
          // Checked after each insert; once the size reaches BITMAP_COUNT, the eldest entry goes.
          return (super.size() >= BITMAP_COUNT);
      }
  }

   private class LoadRequest
   { 
      public Activity     activity = null;
      public ImageView  iv = null;
      public String     url = null;
      public String     path = null;
      /**
       * Set by setBitmapResize; scales the decode to fit the view.
       */
      public boolean    resize = false;
   }

   private class SetImage implements Runnable
   {
      private ImageView        m_imageView;
      private Bitmap        m_bitmap;
      
      public SetImage(ImageView iv, Bitmap b)
      {
         m_imageView = iv;
         m_bitmap = b;
      }
   
      public void run()
      {
         m_imageView.setImageBitmap(m_bitmap);
      }
   };

   private class LoaderThread extends Thread
   {
      boolean m_threadActive = true;
    	  
      public void run()
      {
         while(m_threadActive)
         {
            try
            {
               m_loaderSemaphore.acquire();
            }
            catch(InterruptedException e)
            {
               // Interruption while waiting ends the thread.
               return;
            }
            
            if(m_threadActive == false)
               continue;
      
            final LoadRequest lr;
            
            synchronized(m_requestQueue)
            {
               // A permit with no request left is simply consumed.
               if(m_requestQueue.isEmpty())
                  continue;
      
               lr = m_requestQueue.poll();
            }
            
            File cacheDir = getCacheDir();
            // lr.path is the key from getKey, so a URL maps to the same cache file each time.
            final File cacheFile = new File(cacheDir.getAbsolutePath() + File.separator + lr.path);
            
            if(cacheFile.exists())
            {
               loadFileFromCache(lr, cacheFile);
            }
            else
            {
               ServerManager sm = ServerManager.getInstance(lr.activity);
               if(sm == null)
               {
            	   Log.e(TAG, "Failed to find a server manager! Aborting download!");
            	   continue;
               }
               
               // Requests with an empty URL are dropped without drawing, and the view keeps the
               // face.
               if(lr.url.length() == 0)
            	   continue;
               
               // The rest of this request runs in the listener once ServerManager reports a
               // result.
               sm.downloadFromURL(lr.url, lr.path, "jpeg",
                  new ServerManager.ServerResultListener()
                  {
                     public void receiveResult(Object result, String request)
                     {
                        if(result instanceof File)
                        {
                           File tempFile = (File)result;
                           // The downloaded temp file becomes the cache file, so later requests
                           // find it on disk.
                           tempFile.renameTo(cacheFile);
                           
                           loadFileFromCache(lr, cacheFile);
                        }
                        else if(result != null)
                           Log.e(TAG, "Received download result that wasn't a File! " + result.toString());
                        else
                           Log.e(TAG, "Received null download result");
                     }
                  });
            }
         }
      }
   }
   
   public BitmapCache(Activity activity)
   {
	   ActivityManager am = ((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE));
	   int memoryClass;
		// From Honeycomb on, the large memory class is used.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			memoryClass = am.getLargeMemoryClass();
		}
		else
		{
			memoryClass = am.getMemoryClass();
		}
	   
	   // For example, memoryClass 32 gives 3, 48 gives 8, and 64 keeps 16.
	   if(memoryClass <= 32)
	   {
		   // Low memory devices keep only a few bitmaps in memory
		   BITMAP_COUNT = 3;
	   }
	   else if(memoryClass <= 50)
	   {
		   BITMAP_COUNT = 8;
	   }
	   setActivity(activity);
	   m_loaderThread.start();
   }
   
   public void clearCache()
   {
	   synchronized(m_bitmapCache)
	   {
		   m_bitmapCache.clear();
	   }
   }
   
   public void setActivity(Activity activity)
   {
      m_activity = activity;

      // Prefers external cache storage, falling back to internal storage when it is unavailable.
      m_cachePath = activity.getExternalCacheDir();
      if(m_cachePath == null)
      {
         m_cachePath = activity.getCacheDir();
      }

      // The face is decoded once and reused across activities.
      if(m_face == null)
      {
         m_face = BitmapFactory.decodeResource(m_activity.getResources(), R.drawable.face);
      }
   }
   
   public File getCacheDir()
   {
      if(m_cachePath.exists() == false)
    	  // We ended up on a thread that had a new
    	  // activity-- the old one was destroyed so
    	  // the old pathways are gone too
    	  setActivity(m_activity);
      
      return m_cachePath;
   }

   private void loadFileFromCache(final LoadRequest lr, final File cacheFile)
   {
        try
        {
          Bitmap b;
          // Resizing needs the view's size, so without a view the image is decoded at full size.
          if (lr.resize && lr.iv != null)
          {
			  final BitmapFactory.Options o = new BitmapFactory.Options();
			  o.inJustDecodeBounds = true;
				
			  BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), o);
			  o.inJustDecodeBounds = false;
			
			  int w = lr.iv.getWidth();
			  int h = lr.iv.getHeight();
			
			  int imageW = o.outWidth;
			  int imageH = o.outHeight;
			
			  // Scale is the smaller of the width and height ratios, capped at 1 so images are
			  // never enlarged. For example, a 320x320 file into a 160x120 view gives ratios 0.5
			  // and 0.375, so 0.375. Densities 1000 to 375 then decode it at about 120x120.
			  float ratio1 = ((float) w) / ((float) imageW);
			  float ratio2 = ((float) h) / ((float) imageH);
			
			  if (ratio1 < ratio2)
				  ratio2 = ratio1;
			
			  float ratio = (ratio2 > 1.0f ? 1.0f : ratio2);
			
			  o.inDensity = 1000;
			  o.inTargetDensity = (int) (ratio * 1000);
			  o.inScaled = true;
			
			  b = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), o);
		  }
		  else
		  {
			  b = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
		  }
         synchronized(m_bitmapCache)
         {
            // A file that doesn't decode is neither cached nor kept, so the next request
            // downloads it again; the view keeps the face meanwhile.
            if(b != null)
               m_bitmapCache.put(lr.path, b);
            else
               cacheFile.delete();
         }
         synchronized(m_requestQueue)
         {
            // A null iv, or another request now held for the view, means a newer request took
            // the view, so the bitmap is cached but not drawn.
            if(lr.iv != null && m_queuedViews.get(lr.iv) == lr)
            {
               m_queuedViews.remove(lr.iv);
               lr.activity.runOnUiThread(new SetImage(lr.iv, b != null ? b : m_face));
            }
         }
        }
        catch(OutOfMemoryError e)
        {
        	synchronized(m_bitmapCache)
            {
               m_bitmapCache.put(lr.path, m_face);
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
   }

   private String getKey(String url)
   {
      // The same key names both the memory entry and the disk file.
      return Util.md5(url) + ".jpg";
   }

   /**
    * Drops both the memory and disk copies, so the next setBitmap for this URL downloads it again.
    */
   public void refreshBitmap(String url)
   {
	 try
	 {
		 String key = getKey(url);
		 synchronized(m_bitmapCache)
		 {
			if(m_bitmapCache.containsKey(key))
				m_bitmapCache.remove(key);
		 }
		 File cacheDir = getCacheDir();
		 File cacheFile = new File(cacheDir.getAbsolutePath() + File.separator + key);
		 
		 if (cacheFile.exists())
			cacheFile.delete();
	 }
	 catch (Exception e)
	 {
		Log.v(TAG, "Failed to refresh " + url);
	 }
   }

   /**
    * Stores a bitmap under the key for tag, in memory and as a JPEG at quality 80 on disk, so
    * later setBitmap calls with the same string find it.
    */
   public void cacheBitmap(Activity activity, String tag, Bitmap b)
   {
	   String key = getKey(tag);
	      
	      synchronized(m_bitmapCache)
	      {
	         m_bitmapCache.put(key, b);
	      }
	      File cacheDir = getCacheDir();
	      File cacheFile = new File(cacheDir.getAbsolutePath() + File.separator + key);
	      
	      FileOutputStream os;
	      try
	      {
	         os = new FileOutputStream(cacheFile);
	      }
	      catch(IOException e)
	      {
	         e.printStackTrace();
	         return;
	      }
	      
	   	  b.compress(Bitmap.CompressFormat.JPEG, 80, os);
		  
	   	  try
	   	  {
			  os.close();
		  }
	   	  catch(IOException e)
	   	  {
	   		  // Close failures are ignored
	   	  }
   }
   
   /**
    * Same as setBitmap, but scales the decode down to the view's current size.
    */
   public void setBitmapResize(Activity activity, String url, ImageView iv)
   {
	   setBitmap(activity, url, iv, true);
   }

   public void setBitmap(Activity activity, String url, ImageView iv)
   {
	   setBitmap(activity, url, iv, false);
   }
   private void setBitmap(Activity activity, String url, ImageView iv, boolean resize)
   {
      String key = getKey(url);
      
      synchronized(m_bitmapCache)
      {
         if(m_bitmapCache.containsKey(key))
         {
       	 if(iv != null)
       	 {
                 // Drawn on the caller's thread, so a call that passes a view belongs on the UI
                 // thread.
                 iv.setImageBitmap(m_bitmapCache.get(key));
                 // A request of the view's still loading must not draw over this one
                 synchronized(m_requestQueue)
                 {
                    m_queuedViews.remove(iv);
                 }
       	 }
            return;
         }
      }
      
      if(iv != null)
            iv.setImageBitmap(m_face);
      
      LoadRequest lr = new LoadRequest();
      
      lr.activity = activity;
      lr.iv = iv;
      lr.url = url;
      lr.path = key;
      lr.resize = resize;
      synchronized(m_requestQueue)
      {
         if(iv != null)
         {
            // Older requests for this view stay queued and still fill the cache, but with iv
            // cleared they no longer draw.
            if(m_queuedViews.containsKey(iv))
            {
               // A newer request takes over this view; older ones must not draw into it
               Iterator<LoadRequest> iter = m_requestQueue.iterator();
               while(iter.hasNext())
               {
                  LoadRequest this_lr = iter.next();
                  if(this_lr.iv == iv)
                     this_lr.iv = null;
               }
            }
            m_queuedViews.put(iv, lr);
         }
         
         m_requestQueue.add(lr);
      }
      m_loaderSemaphore.release();
   }
}
