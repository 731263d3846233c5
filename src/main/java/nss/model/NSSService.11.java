package nss.model;

import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import nss.HDMI.HDMIIn;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.BelongingsRecord;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.translator.PMPlayer.PMPlayerAndroid;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;
import nss.utils.ParameterHelper;

public class NSSService implements PMConferenceObserver, PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor, PMNotification
{
	private static final Object offerJobLock = new Object();
	/** Active surface wait request, protected by m_SurfaceWaitLock. */
	private SurfaceWaitRequest m_SurfaceWaitRequest;
	private final Object m_SurfaceWaitLock = new Object();
	public NSInformWallManager m_InformWallManager = null;
	volatile NSSOfferJob m_pOfferJob = null;
	NSSActivity m_InformWallWindow = null;
	private LinkedHashMap<String, Object> m_Presenters = new PresenterMap();
	private LinkedHashMap<String, Object> m_PlaybackDevices = new LinkedHashMap<>();
	public boolean m_HDMIPlayback = false;
	private final Object m_HDMIStopLock = new Object();
	/**
	 * -1 means no view holds a reserved direct render slot; the attached fields use -1 and null
	 * the same way.
	 */
	private int m_HDMIReservedDirectRenderViewID = -1;
	private int m_HDMIAttachedSurfaceViewID = -1;
	private IInformWall m_HDMIAttachedSurfaceWall = null;
	private SurfaceView m_HDMIAttachedSurfaceView = null;
	private int m_WorkingCallError = 0;
	AtomicBoolean m_CMDReturnEvent = new AtomicBoolean(false);
	AppSetting m_Setting = null;
	/**
	 * Starts true: no presenter join is in progress until one clears it.
	 */
	private AtomicBoolean m_PresenterJobCompleteEvent = new AtomicBoolean(true);
	private volatile NSSHostJoiner m_PendingStopPresenter = null;
	public volatile boolean m_PendingFullViewReplace = false;
	public volatile int m_PendingFullViewTargetDisplayID = -1;

	/**
	 * State for one wait on an incoming surface while an outgoing presenter releases its view,
	 * shared under m_SurfaceWaitLock.
	 */
	public static final class SurfaceWaitRequest
	{
		/**
		 * Volatile so a cancel from another thread is seen without the lock.
		 */
		volatile String canceled;
		boolean claimed;
		long deadlineMs;
		Object incomingInform;
		boolean initializationSucceeded;
		long waitStartMs;
		/**
		 * Stays -1 until a logical view is acquired.
		 */
		int incomingViewID = -1;
		final long generation;
		final String controller;
		final int featureID;
		final String outgoingJoiner;
		final int outgoingViewID;
		final NSSActivity activity;
		final IInformWall wall;
		/**
		 * The joiner's ID and display ID are copied at creation, so later changes to the joiner do
		 * not affect the request; a null joiner throws.
		 */
		public SurfaceWaitRequest(long generation, String controller, int featureID, NSSHostJoiner outgoingJoiner, NSSActivity activity, IInformWall wall) { this.generation = generation; this.controller = controller; this.featureID = featureID; this.outgoingJoiner = outgoingJoiner.JoinerID; this.outgoingViewID = outgoingJoiner.DisplayID; this.activity = activity; this.wall = wall; }
	}

	/*@description:
	 * StartMedia-Request
	 *
	 * @params:
	 * controller :    String
	 * the controller type of the StartMedia-Request.
	 *
	 * feature : int
	 * the feature type of the StartMedia-Request.
	 *
	 * */
	public int PlayMedia(String controller, int feature)
	{
		// Static lock, so PlayMedia calls from every instance run one at a time. Returns 0 on
		// success or when an HDMI request finds all slots full; 13 when busy or on failure; 11
		// when full and overwrite is off; 14 outside control modes 0 and 3; -8 when a single
		// AirPlay presenter holds the screen.
		synchronized (offerJobLock)
		{
			// Any earlier surface wait is canceled first, so only this call's request can claim
			// the incoming surface.
			cancelSurfaceWait("newer Java PlayMedia request");
			SurfaceWaitRequest request = null;
			try
			{
				if (m_pOfferJob != null)
				{
					return 13;
				}
				if (!m_PresenterJobCompleteEvent.get())
				{
					Logger.OutputLog(2, "[MATRIX] PlayMedia presenter is joining, try later");
					return 13;
				}
				int admission = checkExternalMirrorPlayMediaAdmission(controller, feature);
				if (admission != 0)
				{
					return admission;
				}
				ArrayList<NSSHostJoiner> presenters = GetCurrentPresenters();
				ArrayList<NSPlaybackDevice> devices = GetCurrentPlaybackDevices();
				Logger.OutputLog(2, "[MATRIX] PlayMedia controller: " + controller + " featureId: " + feature + " presenters: " + presenters.size() + " dev: " + devices.size());
				if (controller.equals("HDMI"))
				{
					// A full HDMI request returns 0 without starting playback, not an error code.
					if (presenters.size() + devices.size() >= m_Setting.MaxConcurrentPresenter())
					{
						return 0;
					}
					m_HDMIPlayback = true;
				}
				if (controller.contains("PBC_ConferenceServiceAirplay"))
				{
					if (m_Setting.AirplayexclusiveMode() == 0)
					{
						StopAllMirror();
					}
					else
					{
						for (Map.Entry<String, Object> entry : m_Presenters.entrySet())
						{
							String key = entry.getKey();
							((NSSHostJoiner) entry.getValue()).JoinerID.startsWith("AirPlay");
						}
					}
				}
				else if (m_Setting.AirplayexclusiveMode() == 0 && presenters.size() == 1 && presenters.get(0).JoinerID.startsWith("AirPlay"))
				{
					return -8;
				}

				// Lists are fetched again because StopAllMirror above may have removed presenters.
				ArrayList<NSSHostJoiner> currentPresenters = GetCurrentPresenters();
				ArrayList<NSPlaybackDevice> currentDevices = GetCurrentPlaybackDevices();
				// All slots are taken: make room by replacing a presenter or a playback device
				if ((ConferenceControlMode() == 0 || ConferenceControlMode() == 3)
						&& currentPresenters.size() + currentDevices.size() >= m_Setting.MaxConcurrentPresenter())
				{
					if (!m_Setting.OverwriteEnable())
					{
						return 11;
					}
					NSSHostJoiner joiner = GetLongestPresenter(currentPresenters);
					NSPlaybackDevice device = GetLongestPlaybackDevice(currentDevices);
					boolean replacePresenter = false;
					// With a single slot held by one presenter, the old presenter is not stopped
					// here; the flags make the view acquisition below reuse its display with
					// layout action 6.
					if (m_Setting.MaxConcurrentPresenter() == 1 && currentPresenters.size() == 1 && currentDevices.isEmpty() && joiner != null)
					{
						Logger.OutputLog(2, "[MATRIX] PlayMedia FullViewReplace: defer stopping old presenter " + joiner.JoinerID + " displayID=" + joiner.DisplayID);
						m_PendingStopPresenter = joiner;
						m_PendingFullViewReplace = true;
						m_PendingFullViewTargetDisplayID = joiner.DisplayID;
					}
					else if (joiner == null || device == null)
					{
						if (joiner != null)
						{
							Logger.OutputLog(2, "[MATRIX] PlayMedia Only presenter available to replace. ID: " + joiner.JoinerID);
							replacePresenter = true;
						}
						else if (device != null)
						{
							Logger.OutputLog(2, "[MATRIX] PlayMedia Only playback device available to stop.");
							device.Stop();
							if (device.DeviceID.contains("HDMI"))
							{
								StopMedia("HDMI", -1);
							}
						}
					}
					else if (joiner.LastPresentTime >= device.LastPresentTime)
					{
						Logger.OutputLog(2, "[MATRIX] PlayMedia Replacing playback device instead of presenter.");
						device.Stop();
						if (device.DeviceID.contains("HDMI"))
						{
							StopMedia("HDMI", -1);
						}
					}
					else
					{
						Logger.OutputLog(2, "[MATRIX] PlayMedia Replacing presenter: " + joiner.JoinerID);
						replacePresenter = true;
					}

					if (replacePresenter)
					{
						// Captured before StopMirror, which may change the joiner's state.
						int outgoingDisplayID = joiner.DisplayID;
						if (m_Setting.DirectRenderViewCount() > 0)
						{
							// The wait starts before the outgoing presenter is stopped, so its
							// release is tracked by this request; it is only used when direct
							// render views exist.
							request = beginSurfaceWait(controller, feature, joiner);
							if (request == null)
							{
								return 13;
							}
						}
						int stopResult = StopMirror(joiner, true);
						if (stopResult != 0)
						{
							if (request != null)
							{
								logSurfaceWait(request, "StopMirror failed result=" + stopResult);
							}
							return stopResult;
						}
						if (request != null)
						{
							// A newer PlayMedia may have canceled this wait while StopMirror ran.
							if (!surfaceWaitCurrent(request))
							{
								return 13;
							}
							// the incoming surface has 10 seconds to arrive
							request.deadlineMs = (request.waitStartMs = SystemClock.elapsedRealtime()) + 10000L;
							// Example: elapsedRealtime 50000 gives waitStartMs 50000 and
							// deadlineMs 60000.
							logSurfaceWait(request, "wait start / outgoing release");
						}
						if (releasesOwnViewOnReplace(joiner.JoinerID.toLowerCase()))
						{
							ReleaseDisplayView(outgoingDisplayID);
						}
					}
				}

				if (ConferenceControlMode() != 0 && ConferenceControlMode() != 3)
				{
					return 14;
				}
				// The surface must be claimed before a logical view is acquired, or the incoming
				// view could bind to a surface still held elsewhere.
				if (request != null && !claimSurfaceForReplacement(request))
				{
					return 13;
				}
				ParameterHelper.Ref<Boolean> isPreview = new ParameterHelper.Ref<>(Boolean.FALSE);
				NSInformViewInform inform;
				if (m_PendingFullViewReplace)
				{
					Logger.OutputLog(2, "[MATRIX] PlayMedia: acquiring view with FullView layoutAction=6");
					inform = Get_AcquireNewDisplayView2(0, 0, 6, m_PendingFullViewTargetDisplayID, isPreview);
				}
				else
				{
					inform = Get_AcquireNewDisplayView2(0, 0, 0, 0, isPreview);
				}
				if (inform == null)
				{
					if (request != null)
					{
						logSurfaceWait(request, "logical acquisition failed");
					}
					return 13;
				}
				int viewID = inform.ID();
				if (request != null)
				{
					request.incomingViewID = viewID;
					request.incomingInform = inform;
					// Cancellation is checked again after acquisition; on failure the logical view
					// is released here.
					if (!surfaceWaitCurrent(request) || !request.wall.BindSurfaceViewClaim(request, viewID))
					{
						logSurfaceWait(request, "logical bind canceled/failed");
						releaseSurfaceLogicalView(request);
						return 13;
					}
					logSurfaceWait(request, "bound logical view");
				}
				Rect rect = inform.Rect();
				inform.Format();
				Logger.OutputLog(2, "[MATRIX] Get available inform view, viewID:" + inform.ID() + ", width:" + inform.Rect().width() + ", height:" + inform.Rect().height() + ", format:" + inform.Format());
				// Starting HDMI while a previous stop is still tearing down is refused, and the
				// view just acquired is given back.
				if (controller.equals("HDMI") && IsHDMIStopInProgress())
				{
					Logger.OutputLog(3, "[MATRIX] PlayMedia(HDMI) refused: previous HDMI stop still in progress, viewID=" + viewID);
					Release_AcquiredDisplayView(viewID);
					return 13;
				}

				int result;
				if (controller.equals("HDMI") && HDMIIn.getInstance().usePreviewHost())
				{
					// HDMI rendered through the hosted preview
					HDMIIn.getInstance().setInforViewID(viewID);
					((IInformWall) m_InformWallWindow.QueryInterface("IInformWall")).LayoutDidChanged(viewID + 1);
					try
					{
						if (Build.VERSION.SDK_INT >= 29)
						{
							HDMIIn.getInstance().SetContext(GetCurrentActivity().getApplicationContext());
						}
						HDMIIn.getInstance().beginHostedPreview(viewID);
						Logger.OutputLog(2, "[MATRIX] HDMIIn hosted preview viewID=" + viewID);
						HDMIIn.getInstance().openHDMIIn();
						Rect dimension = HDMIIn.getInstance().GetVideoDimension();
						Logger.OutputLog(2, "[MATRIX] NSSService.PlayMedia HDMI dimension: " + dimension.width() + "x" + dimension.height());
						HashMap<String, Object> appearance = new HashMap<>();
						appearance.put("informview_dimension_width", dimension.width());
						appearance.put("informview_dimension_height", dimension.height());
						this.m_InformWallManager.ChangeAppearance(viewID, appearance);
						HDMIRxPlayer player = new HDMIRxPlayer();
						m_PlaybackDevices.put("HDMI", player);
						if (request != null)
						{
							request.initializationSucceeded = true;
						}
						result = 0;
					}
					catch (RuntimeException e)
					{
						Logger.OutputLog(4, "[MATRIX] HDMIIn hosted setup failed viewID=" + viewID + ", error=" + e);
						// The view ID is cleared under the stop lock and only if it is still this
						// view, so a newer owner's ID is left intact.
						synchronized (m_HDMIStopLock)
						{
							if (HDMIIn.getInstance().getInforViewID() == viewID)
							{
								HDMIIn.getInstance().setInforViewID(-1);
							}
						}
						HDMIIn.getInstance().endHostedPreview(viewID);
						Release_AcquiredDisplayView(viewID);
						return 13;
					}
				}
				else if (controller.equals("HDMI"))
				{
					// HDMI rendered directly into a surface attached to the view
					IInformWall wall = (IInformWall) m_InformWallWindow.QueryInterface("IInformWall");
					wall.LayoutDidChanged(viewID + 1);
					boolean openAttempted = false;
					try
					{
						NSInformWallManager wallManager = this.m_InformWallManager;
						// Direct rendering needs a capacity slot; without it nothing is attached
						// and the view is released.
						if (wallManager == null || !wallManager.AcquireDirectRenderSurfaceViewCapacity())
						{
							Logger.OutputLog(3, "[MATRIX] HDMIIn direct capacity reserve failed viewID=" + viewID);
							Release_AcquiredDisplayView(viewID);
							return 13;
						}
						// Recorded under the stop lock so a stop or rollback can release the
						// capacity this call reserved.
						synchronized (m_HDMIStopLock)
						{
							m_HDMIReservedDirectRenderViewID = viewID;
						}
						Logger.OutputLog(2, "[MATRIX] HDMIIn direct capacity reserved viewID=" + viewID);
						SurfaceView view = (SurfaceView) wall.AttachSurfaceToView(viewID);
						if (view == null)
						{
							Logger.OutputLog(4, "[MATRIX] HDMIIn AttachSurfaceToView failed after direct capacity reserve viewID=" + viewID);
							releaseHDMIDirectRenderCapacityIfOwned(viewID, "AttachSurfaceToView failed");
							Release_AcquiredDisplayView(viewID);
							return 13;
						}
						// The attached surface is recorded as one unit under the stop lock,
						// letting a later detach check ownership.
						synchronized (m_HDMIStopLock)
						{
							m_HDMIAttachedSurfaceViewID = viewID;
							m_HDMIAttachedSurfaceWall = wall;
							m_HDMIAttachedSurfaceView = view;
						}
						Logger.OutputLog(2, "[MATRIX] HDMIIn surface attach viewID=" + viewID + " owner=" + System.identityHashCode(wall));
						if (Build.VERSION.SDK_INT >= 29)
						{
							HDMIIn.getInstance().SetContext(GetCurrentActivity().getApplicationContext());
							HDMIIn.getInstance().setPreview_Surface(view.getHolder().getSurface());
							HDMIIn.getInstance().setPreview_SurfaceHolder(view.getHolder());
						}
						HDMIIn.getInstance().setInforViewID(viewID);

						// Set just before open, so the rollback below can pick the detach variant
						// for a camera that may have been opened.
						openAttempted = true;
						HDMIIn.getInstance().openHDMIIn();
						Rect dimension = HDMIIn.getInstance().GetVideoDimension();
						Logger.OutputLog(2, "[MATRIX] NSSService.PlayMedia HDMI dimension: " + dimension.width() + "x" + dimension.height());
						HashMap<String, Object> appearance = new HashMap<>();
						appearance.put("informview_dimension_width", dimension.width());
						appearance.put("informview_dimension_height", dimension.height());
						this.m_InformWallManager.ChangeAppearance(viewID, appearance);
						// Surface buffers are sized to the incoming HDMI video, not to the view
						// rectangle.
						view.getHolder().setFixedSize(dimension.width(), dimension.height());
						HDMIRxPlayer player = new HDMIRxPlayer();
						m_PlaybackDevices.put("HDMI", player);
						if (request != null)
						{
							request.initializationSucceeded = true;
						}
						result = 0;
					}
					catch (RuntimeException e)
					{
						Logger.OutputLog(4, "[MATRIX] HDMIIn setup failed after direct capacity reserve viewID=" + viewID + ", error=" + e);
						if (openAttempted)
						{
							detachHDMISurfaceIfOwned(viewID, "start rollback (camera open attempted)", false);
						}
						else
						{
							detachHDMISurfaceIfOwned(viewID, "start rollback (pre-open)");
						}
						releaseHDMIDirectRenderCapacityIfOwned(viewID, "start rollback");
						Release_AcquiredDisplayView(viewID);
						return 13;
					}
				}
				else
				{
					BelongingsRecord record = new BelongingsRecord();
					record.setM_bValid(true);
					AppSetting setting = AppSetting.GetDefaultSetting();
					// A port of 0 means unset; 6618 is used instead.
					if (setting.ReceiptionPort() != 0)
					{
						record.setM_Port(setting.ReceiptionPort());
					}
					else
					{
						record.setM_Port(6618);
					}
					record.setM_WantedFeature(feature);
					record.setM_DiscoveringState(2);
					// the view ID is carried in the bits from 20 upwards
					int viewBits = viewID << 20;
					record.setM_FeatureOptions(!isMultiViewAudioEnabled() && getFullscreenSpeakingJoiner() != null
							? 0x100ffff | viewBits : 0xffff | viewBits);
					record.setVideoWidth(rect.width());
					record.setVideoHeight(rect.height());
					PMPlayerAndroid pmPlayer = PMSystem.GetDefaultPMSystem().m_PMPlayer;
					ParameterHelper.Out<PMPlaybackController> playbackController = new ParameterHelper.Out<>();
					// Checked right before Connect so a superseded request never connects.
					if (request != null && !surfaceWaitCurrent(request))
					{
						releaseSurfaceLogicalView(request);
						return 13;
					}
					result = pmPlayer.Connect(record, controller, playbackController);
					if (request != null)
					{
						request.initializationSucceeded = result == 0;
						logSurfaceWait(request, "Connect result=" + result);
					}
					// With a surface request the logical view goes back through the wait path;
					// without one it is released directly.
					if (result != 0)
					{
						m_WorkingCallError = -1;
						m_CMDReturnEvent.set(false);
						if (request != null)
						{
							releaseSurfaceLogicalView(request);
						}
						else
						{
							Release_AcquiredDisplayView(viewID);
						}
					}
				}

				// Runs whatever the result of the start, when joint rendering flow is 1.
				if (this.m_InformWallManager != null && m_Setting.InformViewJointRenderingFlow() == 1)
				{
					StartWallRendering();
				}
				return result;
			}
			finally
			{
				// roll back the surface wait on every exit once a request was started
				if (request != null)
				{
					// Nested finally blocks make each cleanup step run even if an earlier one
					// throws.
					try
					{
						// The logical view is released only when the start did not succeed; the
						// claim is always released.
						if (!request.initializationSucceeded)
						{
							releaseSurfaceLogicalView(request);
						}
					}
					finally
					{
						try
						{
							request.wall.ReleaseSurfaceViewClaim(request, "PlayMedia finished/rollback");
						}
						finally
						{
							synchronized (m_SurfaceWaitLock)
							{
								// Cleared only if still this request, so a newer request stored
								// meanwhile is kept.
								if (m_SurfaceWaitRequest == request)
								{
									m_SurfaceWaitRequest = null;
								}
							}
						}
					}
				}
			}
		}
	}
}
