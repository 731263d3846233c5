/*
 * Draws decoded video frames as a textured rectangle on a shared wall surface, and plays the
 * stream's audio next to it. SetVideoAttributes compares incoming settings with the stored copy.
 * On a change it disables rendering, rebuilds the GL program, textures and video surface, restarts
 * the audio renderer, then enables rendering again. Render and RenderUpdate take m_RunningLock and
 * then m_DrawLock, latch the newest image and draw it. Wall surface events rebuild or free the GL
 * objects when the surface comes and goes. CheckRenderFPS counts drawn frames over one-second
 * windows and publishes the rate through the operation manager.
 */
package nss.translator.InformWall;

import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import com.android.grafika.gles.BoundTexture;
import com.android.grafika.gles.Texture2dProgram;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import nss.model.NSSEvent;
import nss.translator.common.PMOperationManager;
import nss.utils.Logger;

public class NSInformViewRender_Image extends NSInformViewRender
{
	/**
	 * Only the (format, wallRender) constructor registers this handler, so only instances built
	 * that way react to wall surface events; Stop and Dispose unregister it.
	 */
	private 	   NSSEvent.EventHandler		m_WallSurfaceEventHandler = new WallSurfaceEventHandler();

	/**
	 * Incoming ColorRange values other than LIMITED or FULL are stored as UNKNOWN, and
	 * CreateGLProgram handles UNKNOWN with the limited-range shader.
	 */
	protected  static final int 				COLOR_RANGE_UNKNOWN		= 0;
	protected  static final int 				COLOR_RANGE_LIMITED		= 1;
	protected  static final int 				COLOR_RANGE_FULL		= 2;

	private    static final String				RENDERER_TYPE_IMAGE		= "Image";
	/**
	 * CheckRenderFPS recomputes the rate only after at least this many nanoseconds have passed
	 * since the window began.
	 */
	private    static final long				RENDER_FPS_WINDOW_NS	= 1000000000L;		// 1 second window for render FPS

	private    final boolean					m_bDirectRender			= false;

	/**
	 * The getters read these FPS fields without locking, which is why they are volatile or atomic.
	 */
	private		   volatile float				m_RenderFPS				= 0;
	private		   volatile float				m_MaxRenderFPS			= 0;
	private 	   final AtomicInteger    		m_RenderFPSCount		= new AtomicInteger(0);
	private	       volatile long				m_RenderFPSTimeStart	= 0;

	/**
	 * resolveDisplayViewID fills in the ID once and caches it with the valid flag, so the stats
	 * view object is created at most once after success.
	 */
	private 	   int							m_DisplayViewID			= -1;
	private 	   boolean						m_bDisplayViewIDValid   = false;
	private 	   NSInformView					m_StatsInformView		= null;

	/**
	 * This flag gates drawing and is read under m_RunningLock in Render and RenderUpdate.
	 */
	protected      boolean		                m_bReadyForRendering = false;
	/**
	 * Render nests m_DrawLock inside m_RunningLock, while EnableRendering takes them one after the
	 * other, never nested.
	 */
	private        Object                       m_DrawLock           = new Object();
	private        Object                       m_RunningLock        = new Object();
	protected NSInformViewRender.VideoSetting          m_VideoSetting = new  NSInformViewRender.VideoSetting();
	/**
	 * Zero means no texture. Only format 4 fills all three IDs; other formats use only
	 * m_glTextureID.
	 */
	protected	   int							m_glTextureID			= 0;
	protected	   int							m_glTexture1ID			= 0;
	protected	   int							m_glTexture2ID			= 0;;
	NSVideoSurface_Image		m_VideoSurface         = null;

	/**
	 * The queue is cleared each time the audio renderer is torn down, so stale buffers never reach
	 * a new renderer.
	 */
	protected	   ArrayBlockingQueue<ByteBuffer> 		m_AudioOutputQueue 	 = new ArrayBlockingQueue<ByteBuffer>(5120);
	protected      AudioRender						m_AudioRender        = null;

	/**
	 * While this is non-zero, SetVideoAttributes still records changed values but never stops,
	 * tears down or rebuilds anything.
	 */
	protected      int                              m_JointRenderFlow    = 0;
	protected      int                              m_ColorRange         = COLOR_RANGE_UNKNOWN;
	protected      int                              m_Format;

	public          boolean               IsDirectRender()
	{
		return false;
	}
	public          NSInformViewRender_Image(int format, NSInformWallRender wallRender)
	{
		super(wallRender);
		m_Format = format;
		m_WallRender.AddSurfaceEventHandler(m_WallSurfaceEventHandler);
	}
	/**
	 * Whatever format is passed in, this constructor stores 5, and it does not register the
	 * surface event handler.
	 */
	public          NSInformViewRender_Image(Texture2dProgram glProgram, int format, NSInformWallRender wallRender)
	{
		super(glProgram, format, wallRender);
		m_Format = 5;
	}
	public          NSInformViewRender_Image(NSInformWallRender wallRender)
	{
		super(wallRender);
		m_Format = 5;
	}
	public class WallSurfaceEventHandler implements NSSEvent.EventHandler
	{
		@Override
		public void OnEvent(Object sender, Object args) 
		{ 
			// The event args must be a list whose first element is the event name as a String; any
			// other shape throws ClassCastException.
			ArrayList<Object> argList = (ArrayList<Object>)args;
			String  eventType = (String)argList.get(0);
			
			if (eventType.equals("wallSurfaceAppeared"))
			{		    	
				// Create all shader programs and initialize GL related stuff here...
				if (CreateGLProgram()  && CreateTexture() )                                 // Re-create GL Program & Texture
				{					
					// The old textures were deleted when the surface disappeared, so an existing
					// video surface must be attached to the new texture IDs.
					if (m_VideoSurface != null)                                 	        // If we have Video surface already
					{ 
						// Format 4 gets all three textures; other formats get one texture and
						// zeros for the other two.
						if(m_Format == 4){
							try{
								m_VideoSurface.AttachGLContext(m_glTextureID, m_glTexture1ID, m_glTexture2ID);	 // Reattach GL context
							} catch (Exception ex) {
								Logger.OutputLog(Log.INFO, ex.getMessage());
							}
						}else{
							try{
								m_VideoSurface.AttachGLContext(m_glTextureID, 0, 0);										 // Reattach GL context
							} catch (Exception ex) {
								Logger.OutputLog(Log.INFO, ex.getMessage());
							}
						}
						RecomputeGeometry();
					}
				}
			}
			else if (eventType.equals("wallSurfaceChanged"))
			{
			}
			else if (eventType.equals("wallSurfaceDisappear"))
			{
				// GL objects are freed here only when a video surface exists; without one, the
				// program and textures stay allocated.
				if(m_VideoSurface != null)
				{
					// The surface is detached before its textures are deleted, so it stops
					// referring to texture names that are about to be freed.
					m_VideoSurface.DeattachGLContext();	
				    DestroyTexture();                   // Free GL texture of video surface
					ReleaseGLProgram();					// Free GL programs
				}
			}
		}
	};

    @Override
    public      void                    Dispose()
    {
    	if (m_WallRender != null)
    		m_WallRender.RemoveSurfaceEventHandler(m_WallSurfaceEventHandler);
    	
    	// DestroySurface also stops the FPS measurement and deletes the textures; the program is
    	// freed after that.
    	DestroySurface();
		ReleaseGLProgram();
		
    	m_WallRender  = null;
    }
    @Override
    public      void                    EnableRendering(boolean bEnabled)
    {
        // Repeated calls with the same value do nothing, so the locks are taken and the log
        // written only on a real change.
        if (bEnabled == m_bReadyForRendering)
            return;                            // No change says, just return

        if (bEnabled)
        {
            synchronized(m_RunningLock)
            {
                m_bReadyForRendering = true;
            }

            Logger.OutputLog(Log.VERBOSE, "View Render, id " + m_ID + " is ready for rendering");
        }
        else
        {
            synchronized(m_RunningLock)
            {
                m_bReadyForRendering = false;
            }

            // Wakes a thread that may be waiting on m_DrawLock once rendering is off; notify with
            // no waiter has no effect.
            synchronized(m_DrawLock)
            {
                m_DrawLock.notify();            // Notify it. If no one we still have no problem
            }

            Logger.OutputLog(Log.VERBOSE, "View Render, id " + m_ID + " is not ready for rendering");
        }
    }
    public      float                   GetMaxRenderFPS()
	{
		return m_MaxRenderFPS;
	}
	public      float                   GetRenderFPS()
	{
		return m_RenderFPS;
	}
	public      String                  GetRendererType()
	{
		return RENDERER_TYPE_IMAGE;
	}
    @Override
    public      int                     GetState()
	{
		// Returns 2 while rendering is disabled and 0 otherwise.
		if (!m_bReadyForRendering)	
			return 2;
		return 0;
	}
    @Override
    public      NSVideoSurface          GetVideoSurface()
	{
		return m_VideoSurface;
	}
    @Override
    public      boolean                 Render(float[] mvpMatrix, boolean forceDraw)//render
	{
		// This runs before the locks are taken, so the FPS window keeps advancing even on calls
		// that draw nothing.
		CheckRenderFPS();                                                   // Measure the render FPS
		
		synchronized(m_RunningLock)
		{
			if (!m_bReadyForRendering) return false;
			synchronized(m_DrawLock)
			{
				if (m_VideoSurface == null || m_glProgram == null) 
					return false;

				// The update flag is read before UpdateTexImage. The draw below happens even with
				// no new frame, redrawing the last latched image, but only a pending frame is
				// counted.
				boolean		update = m_VideoSurface.isFrameUpdate();
				m_VideoSurface.UpdateTexImage();
			
			    mRect.draw(m_glProgram, mvpMatrix);    // Draw, using the model/view/projection matrix

				if (update)
				{
					AddRenderedFrameCount();                                // Means the Wall will have one frame shown
				}

				// Wakes a thread waiting on m_DrawLock once this frame has been drawn.
				m_DrawLock.notify();
				return true;
			}
		}
	}
	/**
	 * Unlike Render, this returns false and draws nothing when no new frame is pending; a true
	 * result means one new frame was drawn and counted.
	 */
	@Override
	public      boolean                 RenderUpdate(float[] mvpMatrix)
	{
		CheckRenderFPS();                                                   // Measure the render FPS
		
		synchronized(m_RunningLock)
		{
			if (!m_bReadyForRendering) return false;

			synchronized(m_DrawLock)
			{
				if (m_VideoSurface == null || m_glProgram == null) 
					return false;

				if (!m_VideoSurface.isFrameUpdate())
					return false; 
								
				m_VideoSurface.UpdateTexImage();

			    mRect.draw(m_glProgram, mvpMatrix);    // Draw, using the model/view/projection matrix

				AddRenderedFrameCount();                                        // Means the Wall will have one frame shown
					
				m_DrawLock.notify();
				return true;
			}
		}
	}
	@Override
	public      boolean                 SetInputServiceType(int serviceType)
	{
		return true;
	}
    @Override
    public      void					SetVideoAttributes(NSInformViewRender.VideoSetting videoSetting) //set video attributes
	{
		// Settings that arrive while the wall is not ready are dropped, not queued.
		if (!m_WallRender.IsReadyForRendering())
			return;
		
	    // A null setting means the stream has ended. The view is stopped, the release callback is
	    // told, and video and audio are torn down.
	    if (videoSetting == null)
	    {
	    	if (m_JointRenderFlow == 0)
	    	{
				// Stop render
				EnableRendering(false);

				if (m_Cleaner != null)
					m_Cleaner.Clean();

				if (m_ReleaseCallback != null)
					m_ReleaseCallback.OnViewRenderRelease(m_ID);

				DestroySurface();

				if (m_AudioRender != null)
				{
					m_AudioRender.Stop();
					m_AudioRender.Cleanup();
					m_AudioRender = null;

					m_AudioOutputQueue.clear();
				}
	    	}
	    }
	    else
	    {
	    	// Check the change of video attributes
	    	int  videoDiff = 0;
	    	int  audioDiff = 0;
	    	// Format 0 means no video fields are present. A zero width, height or format also
	    	// means keep the stored value; for example, stored width 1280 with incoming 1920
	    	// copies the width and buffer width and sets videoDiff to 1.
	    	if (videoSetting.Format != 0)
	    	{
	    		int width = videoSetting.Width;
	    		if (width != 0 && m_VideoSetting.Width != width)
		    	{
		    		m_VideoSetting.Width        = width;
	    			m_VideoSetting.BufferWidth  = videoSetting.BufferWidth;	
	    			videoDiff = 1;
		    	}

		    	int height = videoSetting.Height;
		    	if (height != 0 && m_VideoSetting.Height != height)
		    	{
		    		m_VideoSetting.Height = height;
	    			m_VideoSetting.BufferHeight  = videoSetting.BufferHeight;
	    			videoDiff = 1;
		    	}
		    		    	
		    	int  format = videoSetting.Format;
		    	if (format != 0 && m_VideoSetting.Format != format)
		    	{
		    		m_VideoSetting.Format = format;
		    		m_Format = videoSetting.Format;
		    		videoDiff = 1;
		    	}
		    		    		    	
		    	int  videoControlMode = videoSetting.VideoControlMode;
		    	if (videoControlMode != 0 && m_VideoSetting.VideoControlMode != videoControlMode)
		    	{
		    		m_VideoSetting.VideoControlMode = videoControlMode;
		    	}

		    	// For example, if the stored range is FULL and the incoming value is 7, the range
		    	// becomes UNKNOWN, which counts as a change and forces a shader rebuild.
		    	int colorRange = COLOR_RANGE_UNKNOWN;
		    	if (videoSetting.ColorRange == COLOR_RANGE_LIMITED)
		    		colorRange =  COLOR_RANGE_LIMITED;
		    	else if (videoSetting.ColorRange == COLOR_RANGE_FULL)
		    		colorRange =  COLOR_RANGE_FULL;
		    	if (m_ColorRange != colorRange)
		    	{
		    		m_ColorRange = colorRange;
		    		m_VideoSetting.ColorRange = colorRange;
		    		videoDiff = 1;
		    	}
	    	}

		    // Audio format 0 leaves every stored audio setting untouched.
		    int  audioFormat = videoSetting.AudioFormat;
		    if (audioFormat != 0)
		    {
		    	if (m_VideoSetting.AudioFormat != audioFormat)
		    	{
		    		m_VideoSetting.AudioFormat = audioFormat;
		    		audioDiff = 1;
		    	}
		    	else
		    	{
					// Keep previous setting
		    	}

		    	// Format 100 clears the sample rate and frame size. Any other non-zero format
		    	// updates each non-zero incoming value and marks the audio as changed.
		    	if (videoSetting.AudioFormat != 100)
		    	{
		    		// Audio is on, we may need to test the attributes
					int  samplesPerSec = videoSetting.SamplesPerSec;
					if (samplesPerSec != 0 && m_VideoSetting.SamplesPerSec != samplesPerSec)
					{
						m_VideoSetting.SamplesPerSec = samplesPerSec;
						audioDiff = 1;
					}

					int  sampleSize = videoSetting.AudioFrameSize;
					if (sampleSize != 0 && m_VideoSetting.AudioFrameSize != sampleSize)
					{
						m_VideoSetting.AudioFrameSize = sampleSize;
						audioDiff = 1;
					}
		    	}
		    	else
		    	{
					// We should turn off Audio setting
					m_VideoSetting.SamplesPerSec  = 0;
					m_VideoSetting.AudioFrameSize = 0;
				}
		    }

		    // Teardown and rebuild happen only when something actually changed; unchanged settings
		    // leave a running renderer alone.
		    if (m_JointRenderFlow == 0 && (videoDiff != 0 || audioDiff != 0))
		    {
		    	Logger.OutputLog(Log.VERBOSE, "ViewRender, SetVideoAttributes - disable rendering");

		    	// Disable render
		    	EnableRendering(false);

		    	boolean  rendererOK = true;
		    	// The program is rebuilt before the surface, because the format and color range
		    	// choose the shader and CreateSurface needs a program to make textures.
		    	if (videoDiff != 0)
		    	{
                    if (m_Cleaner != null)
                        m_Cleaner.Clean();

                    DestroySurface();
					ReleaseGLProgram();
					rendererOK = CreateGLProgram();
					if (rendererOK)
					{
						rendererOK = CreateSurface();
					}
		    	}

		    	// Audio is rebuilt only if the video rebuild succeeded or was not needed.
		    	if (rendererOK && audioDiff != 0)
		    	{
		    		if (m_AudioRender != null)
					{
						m_AudioRender.Stop();
						m_AudioRender.Cleanup();
						m_AudioRender = null;
					
						m_AudioOutputQueue.clear();
					}
														
					// Only audio format 101 creates a renderer; any other format leaves
					// m_AudioRender null after the old one is torn down.
					if (m_VideoSetting.AudioFormat == 101)
					{
						m_AudioRender = new AudioRenderHelper();
						rendererOK = m_AudioRender.Init(m_VideoSetting.SamplesPerSec, m_VideoSetting.AudioFrameSize, 2);
						if (!rendererOK)
						{
							if (m_AudioRender != null)
							{
								m_AudioRender.Cleanup();
								m_AudioRender = null;
							}
						}
						else
						{
							m_AudioRender.Start();
						}
					}
		    	}

		    	// On failure rendering stays disabled until a later settings change rebuilds
		    	// successfully.
		    	if (rendererOK)
		    	{
		    		Logger.OutputLog(Log.VERBOSE, "ViewRender, SetVideoAttributes - Enable rendering");

		    		EnableRendering(true);
		    	}
		    	else
		    	{
			    	Logger.OutputLog(Log.INFO, "ViewRender - SetVideoAttributes failed");

		    		// Destroy the video surface
		    		if (videoDiff != 0)
		    			DestroySurface();
		    	}
		    }	    	
	    }
	}
	@Override
	public      boolean					Stop()
	{
		// A renderer that is already disabled returns at once, leaving the handler registered and
		// the surface in place.
		if (!m_bReadyForRendering) 
			return true;
		
		Logger.OutputLog(Log.VERBOSE, "View Render, id " + m_ID + " Stop");

		EnableRendering(false);

		if(m_Cleaner != null)
		    m_Cleaner.Clean();
		m_WallRender.RemoveSurfaceEventHandler(m_WallSurfaceEventHandler);
		
	    DestroySurface();

		if (m_AudioRender!=null)
		{
			m_AudioRender.Stop();
			m_AudioRender.Cleanup();
			m_AudioRender = null;

			m_AudioOutputQueue.clear();
		}

		return true;
	}

	public      boolean                 isRendering()
	{
		return m_bReadyForRendering;
	}
	
	@Override
	public      void                    UpdateVideoAttributes(int frameRotType, int frameRotValue, int videoCtrlMode, int width, int height, int portraitMode)
	{
	}

	// GL Internal Code
	@Override
	public void finalize() throws Throwable 
	{
	    super.finalize();
	}
	private     boolean                 CreateGLProgram()
	{
		try
		{
			// Any format other than 5 or 4 assigns nothing. When the program was released first,
			// it stays null and this returns false.
			if(m_Format == 5){
				m_glProgram = new Texture2dProgram(Texture2dProgram.TEXTURE_2D);
			}else if(m_Format  == 4){
				// Both LIMITED and UNKNOWN take the limited-range shader; only FULL takes the
				// full-range one.
				if(m_ColorRange == COLOR_RANGE_FULL)
				{
					Logger.OutputLog(Log.VERBOSE, "ViewRender, CreateGLProgram - using FULL range YUV420 shader");
					m_glProgram = new Texture2dProgram(Texture2dProgram.YUV420_FULL);
				}
				else
				{
					Logger.OutputLog(Log.VERBOSE, "ViewRender, CreateGLProgram - using LIMITED range YUV420 shader, colorRange=" + m_ColorRange);
					m_glProgram = new Texture2dProgram(Texture2dProgram.YUV420_LIMITED);
				}
			}

			if(m_glProgram == null)
			{
				Logger.OutputLog(Log.INFO, "ViewRender, CreateGLProgram failed, program is null, format=" + m_Format);
				return false;
			}
			else
			{
				return true;
			}
		}
		catch (RuntimeException ex)
		{
			Logger.OutputLog(Log.INFO, "ViewRender, CreateGLProgram failed: " + ex  + " format=" + m_Format + " colorRange=" + m_ColorRange);
			// Frees any program left behind by a constructor that threw, so m_glProgram ends up
			// null.
			ReleaseGLProgram();
			return false;
		}
	}
	private   boolean                 CreateSurface()// m_glProgram is valid, try create video surface
	{
		// Textures are created first because the video surface is built from their IDs.
		boolean success = CreateTexture();
		if(success)
		{
			if(m_Format == 4)
			{
				try
				{
					m_VideoSurface = new NSVideoSurface_Image(2, m_VideoSetting, mRectDrawable, m_glTextureID, m_glTexture1ID, m_glTexture2ID);
				} catch (Exception ex) {
					Logger.OutputLog(Log.INFO, ex.getMessage());
					success = false;
				}
			}
			else
			{
				try
				{
					m_VideoSurface = new NSVideoSurface_Image(2, m_VideoSetting, mRectDrawable, m_glTextureID, 0, 0);
				} catch (Exception ex) {
					Logger.OutputLog(Log.INFO, ex.getMessage());
					success = false;
				}
			}
		}

		// A failure frees the surface and its textures; success resets the FPS counters and starts
		// timing from now.
		if(!success)
			DestroySurface();
		else
			StartMeasure();

		return success;
	}
	private   boolean                 CreateTexture()
	{
		if(m_glProgram == null)
			return false;				

		boolean		success = false;										
		// Format 4 binds three textures to units 0, 1 and 2 through the rectangle's texture list.
		if(m_Format == 4)
		{
			try
			{
				// Texture indices 0, 1 and 2 must pair with the same indices passed to BoundTexture below.
				m_glTextureID      = m_glProgram.createTextureObject(0);
				m_glTexture1ID     = m_glProgram.createTextureObject(1);
				m_glTexture2ID     = m_glProgram.createTextureObject(2);
				ArrayList<BoundTexture>		textures = new ArrayList<BoundTexture>();
				textures.add(new BoundTexture(m_glTextureID,0));
				textures.add(new BoundTexture(m_glTexture1ID,1));
				textures.add(new BoundTexture(m_glTexture2ID,2));
				mRect.setTextures(textures);
				success = true;
			} catch (Exception ex) {
				Logger.OutputLog(Log.INFO, ex.getMessage());
			}
		}
		else
		{
			try
			{
				m_glTextureID        = m_glProgram.createTextureObject(0);
				// The single-texture path sets the rectangle's texture ID and unit 0 directly
				// instead of using a texture list.
				mRect.textureId		     = m_glTextureID;
				mRect.textureUnit		     = 0;
				success              = true;
			} catch (Exception ex) {
				Logger.OutputLog(Log.INFO, ex.getMessage());
			}
		}

		// A partial failure, such as a throw on the second of three textures, deletes the textures
		// already made.
		if(!success)
			DestroyTexture();

		return success;
	}
	private   void                    ReleaseGLProgram()
	{
		if (m_glProgram != null)
		{
			m_glProgram.release();
			m_glProgram = null;
		}
	}
	private   void                    DestroyTexture()
	{
		// Each ID is deleted only if non-zero and then reset to 0, so repeated calls do nothing
		// more.
		if(m_glTextureID != 0)
		{
			GLES20.glDeleteTextures(1, new int[]{m_glTextureID}, 0);
			m_glTextureID = 0;
		}
		if(m_glTexture1ID != 0)
		{
			GLES20.glDeleteTextures(1, new int[]{m_glTexture1ID}, 0);
			m_glTexture1ID = 0;
		}
		if(m_glTexture2ID != 0)
		{
			GLES20.glDeleteTextures(1, new int[]{m_glTexture2ID}, 0);
			m_glTexture2ID = 0;
		}
	}
	private 	void                 DestroySurface()
	{
		// FPS counters are reset before the surface goes, so no stale rate is reported afterward.
		StopMeasure();
		if (m_VideoSurface != null)
		{
			m_VideoSurface.Dispose();
			m_VideoSurface = null;
		}

		DestroyTexture();
	}

	// Code for measuring of video frame rate
	private 	void                 AddRenderedFrameCount()
	{
		m_RenderFPSCount.incrementAndGet();
	}	
	/**
	 * Example: the window starts at t0 and calls before t0+1s return early. A call at t0+1.25s
	 * with 45 frames counted gives 45*1e9/1.25e9 = 36 fps, updates the maximum, and starts a new
	 * window.
	 */
	private      void                CheckRenderFPS()
	{
		long  curTime = SystemClock.elapsedRealtimeNanos();

		// First check to see if it is the first time to get measure, assign the starting time
		if (m_RenderFPSTimeStart == 0)
		{
			m_RenderFPSTimeStart = curTime;
			m_RenderFPSCount.set(0);
			return;
		}
		
		// Check to see if it is time for me to update again
		long  interval = curTime - m_RenderFPSTimeStart;
		// A clock that has not moved forward restarts the window instead of dividing by zero or a
		// negative interval.
		if (interval <= 0)
		{
			m_RenderFPSTimeStart =  curTime;
			m_RenderFPSCount.set(0);
			return;
		}
		
		if (interval < RENDER_FPS_WINDOW_NS)
		{
			return;        // No need to update...
		}

		// Now reach the END of this measure period, save the data
		int  frameCount = m_RenderFPSCount.getAndSet(0);
		
		m_RenderFPSTimeStart =  curTime;
		// The count is converted to double before multiplying. frameCount times the int 1000000000
		// would overflow an int at just 3 frames.
		m_RenderFPS  = (float)((double)frameCount * 1000000000 / interval);
		if (m_RenderFPS > m_MaxRenderFPS)
		{
			m_MaxRenderFPS = m_RenderFPS;
		}
		
		// The rate is published once per completed window.
		PublishRenderStatus();
	}
	private      void                PublishRenderStatus()
	{
		// Nothing is published until the display view ID resolves; later windows try again.
		if (!resolveDisplayViewID())
			return;

		HashMap<String,Object>	eventNotification = new HashMap<String,Object>();
		// notifyInfo is an empty map handed to the operation alongside the event data.
		HashMap<String,Object> 	notifyInfo    = new HashMap<String,Object>();

		eventNotification.put("DisplayViewID",    Integer.valueOf(m_DisplayViewID));
		eventNotification.put("RENDER_FPS",       Float.valueOf(m_RenderFPS));
		eventNotification.put("RENDER_FPS_MAX",   Float.valueOf(m_MaxRenderFPS));
		eventNotification.put("RENDERER_TYPE",    RENDERER_TYPE_IMAGE);
		eventNotification.put("DIRECT_RENDER",    Boolean.valueOf(m_bDirectRender));
		
		try 
		{
			PMOperationManager.defaultOperationManager().ExecSelfOperation("GUIStatusInfoExecutor", "PM_OP_StatusInfo_Update_View_Render_FPS", eventNotification, notifyInfo);
		} 
		catch (Exception ex) 
		{
			Logger.OutputLog(Log.INFO, "PublishRenderStatus() failed: " + ex.getMessage());
		}
	}
    private      void                StartMeasure()
	{
		m_RenderFPSCount.set(0);
		m_RenderFPS           = 0;
		m_MaxRenderFPS		  = 0;
		// A non-zero start makes the first CheckRenderFPS measure from surface creation, not open
		// a fresh window.
		m_RenderFPSTimeStart  = SystemClock.elapsedRealtimeNanos();		
	}
	private      void                StopMeasure()
	{
		m_RenderFPSCount.set(0);
		m_RenderFPS           = 0;
		m_MaxRenderFPS		  = 0;
		// A zero start makes the next CheckRenderFPS only record the time and reset the count.
		m_RenderFPSTimeStart  = 0;
	}
	private      boolean             resolveDisplayViewID()
	{
		if (m_bDisplayViewIDValid)
			return true;
			
		// Without a non-zero m_ViewRenderAN and a wall render the ID cannot resolve. The valid
		// flag is not set, so the next publish tries again.
		if (m_ViewRenderAN == 0 || m_WallRender == null)
			return false;
				
	    try 
	    {
	    	// Create object, if this is the first time...
	    	if (m_StatsInformView == null)
	    		m_StatsInformView = new NSInformView(m_ViewRenderAN, m_WallRender);

	        m_DisplayViewID      = m_StatsInformView.ID();
	        m_bDisplayViewIDValid = true;
	        return true;
	    } 
	    catch (Exception ex) 
	    {
	    	// A failure is not cached, so the lookup is retried on each publish.
	    	Logger.OutputLog(Log.INFO, "resolveDisplayViewID() failed: " + ex.getMessage());
	        return false;
	    }
	}
}
