/*
 * Smooths the release times of decoded frames and lines them up with the display's vsync.
 * adjustReleaseTime counts distinct presentation times since a sync point, projects each frame
 * from the running average frame length, and re-syncs when that projection drifts too far from the
 * caller's own clock. The shared VSyncSampler reads a vsync timestamp about once a second on its
 * own thread, and the release time is snapped to the nearest vsync and pulled earlier by an
 * offset. Enable and Disable run on the main thread and start or stop sampling and display
 * tracking, and refresh-rate changes and new samples are forwarded to native code under
 * m_VSyncHelperAN.
 */
package nss.translator.InformWall;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;
import android.view.Display;
import android.view.WindowManager;

import nss.utils.PMSyncEvent;

public final class VSyncAdjustHelper 
{
  static final int SDK_INT =Build.VERSION.SDK_INT;
  public static final long NANOS_PER_SECOND =1000000000L;
  /**
   * Sentinel for a time that is not known yet; vsyncDurationNs, vsyncOffsetNs and
   * sampledVsyncTimeNs hold it until real values arrive, and adjustReleaseTime then skips
   * snapping.
   */
  public static final long TIME_UNSET =-9223372036854775807L;
  /**
   * A 20 ms gap between presentation-time progress and release-clock progress since the sync frame
   * forces a re-sync.
   */
  private static final long MAX_ALLOWED_DRIFT_NS =20000000L;
  /**
   * Number of distinct frames counted after a sync before the averaged frame time replaces the raw
   * presentation time.
   */
  private static final int MIN_FRAMES_FOR_ADJUSTMENT =6;
  /**
   * The returned time is moved earlier by 80% of one vsync period.
   */
  private static final long VSYNC_OFFSET_PERCENTAGE =80L;
  /**
   * doFrame re-posts itself with this delay, so one vsync time is sampled per second rather than
   * every frame.
   */
  private static final long CHOREOGRAPHER_SAMPLE_DELAY_MILLIS =1000L;

  private final VSyncSampler vsyncSampler;
  private final WindowManager windowManager;
  private final DefaultDisplayListener displayListener;

  /**
   * Sync point: the unadjusted release time and presentation time of the frame where tracking last
   * restarted, with frameCount counting distinct frames since then.
   */
  private long syncUnadjustedReleaseTimeNs;
  private long syncFramePresentationTimeNs;
  private long frameCount;
  private boolean haveSync;

  private long vsyncDurationNs;
  private long vsyncOffsetNs;

  /**
   * pendingAdjustedFrameTimeNs holds the adjusted time just computed; it moves into
   * adjustedLastFrameTimeNs only when a later call brings a new presentation time, so repeated
   * calls for the same frame project from the same base.
   */
  private long pendingAdjustedFrameTimeNs;
  private long adjustedLastFrameTimeNs;
  private long lastFramePresentationTimeUs;

  /**
   * Native handle passed to the two native update methods; set last in the constructor.
   */
  long m_VSyncHelperAN=0;
  
  /**
   * Last vsync time delivered by the sampler callback, TIME_UNSET until the first sample.
   */
  private long m_VSyncSampleTime=-9223372036854775807L;
  
  /**
   * Returns the vsync tick nearest releaseTime, using ticks spaced vsyncDurationNs apart from
   * sampledVsyncTime and returning the earlier tick on a tie. With release 1050, sample 1000 and
   * duration 16, count is 3 and snapped is 1048, so the ticks are 1048 and 1064, the gaps are 2
   * and 14, and 1048 wins. Division truncates toward zero, so a release before the sample also
   * works: with 990 the count is 0 and the ticks are 984 and 1000.
   */
  private static long closestVsync(long releaseTime, long sampledVsyncTime, long vsyncDurationNs) 
  {
    long vsyncCount = (releaseTime - sampledVsyncTime) / vsyncDurationNs;
    long snappedTimeNs = sampledVsyncTime + (vsyncDurationNs * vsyncCount);
    long snappedBeforeNs;
    long snappedAfterNs;
    if (releaseTime <= snappedTimeNs) 
    {
      snappedBeforeNs = snappedTimeNs - vsyncDurationNs;
      snappedAfterNs = snappedTimeNs;
    } 
    else 
    {
      snappedBeforeNs = snappedTimeNs;
      snappedAfterNs = snappedTimeNs + vsyncDurationNs;
    }
    long snappedAfterDiff = snappedAfterNs - releaseTime;
    long snappedBeforeDiff = releaseTime - snappedBeforeNs;
    return snappedAfterDiff < snappedBeforeDiff ? snappedAfterNs : snappedBeforeNs;
  }
  
  /**
   * Compares how far presentation time has advanced since the sync frame with how far the release
   * clock has advanced; true if they differ by more than 20 ms either way.
   */
  private boolean isDriftTooLarge(long presentationTime, long unadjustedReleaseTime) 
  {
    long elapsedSinceKeyframeTime = presentationTime - syncFramePresentationTimeNs;
    long elapsedSinceKeyframeUnadjustedTime = unadjustedReleaseTime - syncUnadjustedReleaseTimeNs;
    return Math.abs(elapsedSinceKeyframeUnadjustedTime - elapsedSinceKeyframeTime)>MAX_ALLOWED_DRIFT_NS;
  }

  /**
   * At 60 Hz this gives vsyncDurationNs 16,666,666 and vsyncOffsetNs 13,333,332, and both are
   * pushed to native code. Nothing changes if there is no default display.
   */
  private void updateDefaultDisplayRefreshRateParams() 
  {
    Display defaultDisplay = windowManager.getDefaultDisplay();
    if (defaultDisplay != null) 
    {
      double defaultDisplayRefreshRate = defaultDisplay.getRefreshRate();
      vsyncDurationNs = (long) (NANOS_PER_SECOND / defaultDisplayRefreshRate);
      vsyncOffsetNs = (vsyncDurationNs * VSYNC_OFFSET_PERCENTAGE) / 100;
      updateVSyncParametersAN(m_VSyncHelperAN, vsyncDurationNs, vsyncOffsetNs);
    } 
  }

  /**
   * Receive the refresh-rate derived parameters and each sampled vsync time for the native object
   * under the handle.
   */
  private native void updateVSyncParametersAN(long handle, long vsyncDurationNs, long vsyncOffsetNs);
  private native void updateSampleVSyncTimeAN(long handle, long sampledVsyncTimeNs);
  
  public static VSyncAdjustHelper CreateInstant(long Handle)
  {
	  return CreateInstant(Handle, null);
  }
  public static VSyncAdjustHelper CreateInstant(long Handle, Context context)
  {
	  return new VSyncAdjustHelper(Handle, context);
  }
  
  public VSyncAdjustHelper()
  {
	  this(0,null);
  }
  
  /**
   * Without a Context there is no WindowManager, so no sampler or display listener is kept;
   * adjustReleaseTime then returns only the smoothed time because the sampler is null.
   */
  public VSyncAdjustHelper(long Handle, Context context) 
  {
	  if(context!=null)
	  {
		  windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	  }
	  else
	  {
		  windowManager =null;
	  }
    if (windowManager != null) 
    {
      // DisplayManager listeners need API 17.
      displayListener = SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 
          ? maybeBuildDefaultDisplayListenerV17(context) : null;
      vsyncSampler = VSyncSampler.getInstance();
      // The sampler is a single shared instance, so each new helper replaces the previous helper's
      // callback. It runs on the sampler's handler thread.
      vsyncSampler.SetUpdateSampleCallback(new UpdateVSyncSampleCallback() {
		
		@Override
		public void UpdateSample(long sampleTime) {
			m_VSyncSampleTime =sampleTime;
			updateSampleVSyncTimeAN(m_VSyncHelperAN, sampleTime);
		}
	});
    } 
    else 
    {
      displayListener =null;
      vsyncSampler = null;
    }
    // Left unset until execEnable reads the display refresh rate.
    vsyncDurationNs = VSyncAdjustHelper.TIME_UNSET;
    vsyncOffsetNs = VSyncAdjustHelper.TIME_UNSET;
    m_VSyncHelperAN = Handle;
  }
  
  /** Receives each sampled vsync time. */
  public interface UpdateVSyncSampleCallback 
  {
	  void UpdateSample(long sampleTime);
  }
  /**
   * Runs execEnable on the main thread. When called from another thread it posts the work and
   * waits on a PMSyncEvent that the posted task signals, so it returns only after enabling has
   * finished.
   */
  public void Enable() 
  {
	  if(Looper.getMainLooper().getThread() == Thread.currentThread())
	  {
		  execEnable();
	  	}
	  else
	  {
		  final PMSyncEvent CallFinishedEvent= new PMSyncEvent();
		  Handler mainHandler = new Handler(Looper.getMainLooper());
		  mainHandler.post(new Runnable() {
			  @Override
			  public void run() {
				  execEnable();
				  CallFinishedEvent.doNotify();
			  }
			});
		  CallFinishedEvent.doWait();
	  }
  }
  public void execEnable(){
    // Clearing haveSync makes the next adjustReleaseTime call start a fresh sync point.
    haveSync =false;
    if (windowManager != null) 
    {
      vsyncSampler.addObserver();
      if (displayListener != null) 
      {
        displayListener.register();
      }
      updateDefaultDisplayRefreshRateParams();
    }
  }
  
  /**
   * Same main-thread hand-off and wait as Enable, for execDisable.
   */
  public void Disable() 
  {
	  if(Looper.getMainLooper().getThread() == Thread.currentThread())
	  {
		  execDisable();
	  	}
	  else
	  {
		  final PMSyncEvent CallFinishedEvent= new PMSyncEvent();
		  Handler mainHandler = new Handler(Looper.getMainLooper());
		  mainHandler.post(new Runnable() {
			  @Override
			  public void run() {
				  execDisable();
				  CallFinishedEvent.doNotify();
			  }
			});
		  CallFinishedEvent.doWait();
	  }
  }
  
  /**
   * Undoes execEnable's registrations; the sampler stops its frame callback only when its observer
   * count drops to zero.
   */
  public void execDisable(){
	  if (windowManager !=null) 
      {
	        if (displayListener != null) 
	        {
	          displayListener.unregister();
	        }
	        vsyncSampler.removeObserver();
      }
  }

  /**
   * Takes presentation time in microseconds and release time in nanoseconds and returns a release
   * time in nanoseconds. With a 33,333 µs frame period, six frames after the sync point the
   * average is 33,333,333 ns. The adjusted release is the sync release plus the adjusted frame's
   * distance from the sync frame. Calls that repeat a presentation time do not advance frameCount.
   */
  public long adjustReleaseTime(long framePresentationTimeUs, long unadjustedReleaseTimeNs) 
  {
    long framePresentationTimeNs = framePresentationTimeUs * 1000L;
    long adjustedFrameTimeNs = framePresentationTimeNs;
    long adjustedReleaseTimeNs = unadjustedReleaseTimeNs;

    if (haveSync) 
    {
      // See if we've advanced to the next frame.
      if (framePresentationTimeUs != lastFramePresentationTimeUs) {
        frameCount++;
        adjustedLastFrameTimeNs = pendingAdjustedFrameTimeNs;
      }

      if (frameCount >= MIN_FRAMES_FOR_ADJUSTMENT) 
      {
        // We're synced and have waited the required number of frames to apply an adjustment.
        // Calculate the average frame time across all the frames we've seen since the last sync.
        // This will typically give us a frame rate at a finer granularity than the frame times
        // themselves (which often only have millisecond granularity).
        long averageFrameDurationNs = (framePresentationTimeNs - syncFramePresentationTimeNs)
            / frameCount;
        // Project the adjusted frame time forward using the average.
        long candidateAdjustedFrameTimeNs = adjustedLastFrameTimeNs + averageFrameDurationNs;

        // Drift is checked against the projected time; a large gap drops the sync so the block
        // below restarts at this frame.
        if (isDriftTooLarge(candidateAdjustedFrameTimeNs, unadjustedReleaseTimeNs)) 
        {
          haveSync =false;
        } 
        else 
        {
          adjustedFrameTimeNs = candidateAdjustedFrameTimeNs;
          adjustedReleaseTimeNs = syncUnadjustedReleaseTimeNs + adjustedFrameTimeNs
              - syncFramePresentationTimeNs;
        }
      } 
      else 
      {
        // We're synced but haven't waited the required number of frames to apply an adjustment.
        // Check drift anyway.
        if (isDriftTooLarge(framePresentationTimeNs, unadjustedReleaseTimeNs)) 
        {
          haveSync =false;
        }
      }
    }

    // Either tracking was never started, was reset by execEnable, or drift was found: this frame
    // becomes the sync point and its raw times are used unchanged.
    if (!haveSync) 
    {
      syncFramePresentationTimeNs = framePresentationTimeNs;
      syncUnadjustedReleaseTimeNs = unadjustedReleaseTimeNs;
      frameCount =0;
      haveSync =true;
    }

    lastFramePresentationTimeUs = framePresentationTimeUs;
    pendingAdjustedFrameTimeNs = adjustedFrameTimeNs;

    // Without a sampler, a known refresh rate and a first sample, the smoothed time is returned
    // without vsync snapping.
    long sampledVsyncTimeNs = vsyncSampler == null
        ? VSyncAdjustHelper.TIME_UNSET : vsyncSampler.sampledVsyncTimeNs;
    if (vsyncSampler==null 
            || vsyncDurationNs==VSyncAdjustHelper.TIME_UNSET
            || sampledVsyncTimeNs==VSyncAdjustHelper.TIME_UNSET)  
    {
      return adjustedReleaseTimeNs;
    }
    long snappedTimeNs = closestVsync(adjustedReleaseTimeNs, sampledVsyncTimeNs,
        vsyncDurationNs);
    // Moving the time earlier by the offset puts the release before the vsync it targets.
    return snappedTimeNs - vsyncOffsetNs;
    
  }
  
  /**
   * Process-wide vsync sampler. A handler thread owns the Choreographer, and its queue orders
   * creation, observer counting and frame callbacks.
   */
  public static final class VSyncSampler implements Choreographer.FrameCallback, Handler.Callback 
  {
    private static final int CREATE_CHOREOGRAPHER = 0;
    private static final int MSG_ADD_OBSERVER = 1;
    private static final int MSG_REMOVE_OBSERVER = 2;

    /**
     * Written on the sampler thread and read by callers of adjustReleaseTime, hence volatile.
     */
    public volatile long sampledVsyncTimeNs = VSyncAdjustHelper.TIME_UNSET;

    private static final VSyncSampler INSTANCE = new VSyncSampler();

    private final Handler handler;
    private final HandlerThread choreographerOwnerThread;
    private UpdateVSyncSampleCallback m_SampleUpdateCallback=null;
    private Choreographer choreographer;
    private int observerCount;

    public static VSyncSampler getInstance() {
      return INSTANCE;
    }

    private VSyncSampler() 
    {
      choreographerOwnerThread = new HandlerThread("ChoreographerOwner:Handler");
      choreographerOwnerThread.start();
      Looper looper = choreographerOwnerThread.getLooper();
      handler = new Handler(looper, this);
      // Queued first, so the Choreographer exists before any add or remove message is handled.
      // Choreographer.getInstance binds to the looper of this thread.
      handler.sendEmptyMessage(CREATE_CHOREOGRAPHER);
    }
    public void SetUpdateSampleCallback(UpdateVSyncSampleCallback SampleCallback)
    {
    	m_SampleUpdateCallback =SampleCallback;
    }
    public void addObserver() 
    {
      handler.sendEmptyMessage(MSG_ADD_OBSERVER);
    }

    public void removeObserver() 
    {
      handler.sendEmptyMessage(MSG_REMOVE_OBSERVER);
    }

    /**
     * Stores the frame's vsync time, notifies the registered callback on this thread, and
     * schedules the next sample one second later.
     */
    @Override
    public void doFrame(long vsyncTimeNs) 
    {
      sampledVsyncTimeNs = vsyncTimeNs;
      if(m_SampleUpdateCallback!=null)
    	  m_SampleUpdateCallback.UpdateSample(vsyncTimeNs);
      choreographer.postFrameCallbackDelayed(this, CHOREOGRAPHER_SAMPLE_DELAY_MILLIS);
    }

    @Override
    public boolean handleMessage(Message message) 
    {
      switch (message.what) 
      {
        case CREATE_CHOREOGRAPHER:
          choreographer = Choreographer.getInstance();
          return true;
        // Only the first observer starts sampling; later adds just count.
        case MSG_ADD_OBSERVER:
          observerCount++;
          if (observerCount == 1) 
          {
            choreographer.postFrameCallback(this);
          }
          return true;
        // When the last observer leaves, sampling stops and the stored time goes back to
        // TIME_UNSET so stale samples are not snapped to.
        case MSG_REMOVE_OBSERVER:
          observerCount--;
          if (observerCount == 0) 
          {
            choreographer.removeFrameCallback(this);
            sampledVsyncTimeNs = VSyncAdjustHelper.TIME_UNSET;
          }
          return true;
        default:
          return false;
      }
    }
  }

  /**
   * Returns null when the display service is unavailable, in which case refresh-rate changes are
   * not followed.
   */
  private DefaultDisplayListener maybeBuildDefaultDisplayListenerV17(Context context) 
  {
    DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    return manager == null ? null : new DefaultDisplayListener(manager);
  }

  /**
   * Inner class so that onDisplayChanged can refresh the enclosing helper's vsync period and
   * offset.
   */
  public final class DefaultDisplayListener implements DisplayManager.DisplayListener 
  {

    private final DisplayManager displayManager;

    public DefaultDisplayListener(DisplayManager displayManager) {
      this.displayManager = displayManager;
    }

    public void register() {
      // A null handler delivers callbacks on the registering thread's looper, which is the main
      // thread when called from execEnable.
      displayManager.registerDisplayListener(this, null);
    }

    public void unregister() {
      displayManager.unregisterDisplayListener(this);
    }

    @Override
    public void onDisplayAdded(int displayId) {
      // Do nothing.
    }

    @Override
    public void onDisplayRemoved(int displayId) {
      // Do nothing.
    }

    @Override
    public void onDisplayChanged(int displayId) {
      // Only the default display is tracked.
      if (displayId == 0) {
        updateDefaultDisplayRefreshRateParams();
      }
    }
  }
  
}
