package nss.model;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import nss.HDMI.HDMIIn;
import nss.Vendor.SdkWrapper;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJob;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperationExecutor;
import nss.translator.common.PMOperationManager;
import nss.utils.Logger;
import nss.utils.PMSyncEvent;
import nss.utils.ParameterHelper;

public class NSSService implements PMConferenceObserver, PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor,
		PMNotification {
	// The offer job most recently set up by OnNewJob.
	volatile NSSOfferJob m_pOfferJob = null;
	/**
	 * Static, so OnNewJob is serialized across all NSSService instances.
	 */
	private static final Object offerJobLock = new Object();
	// Connected joiners, keyed by joiner ID.
	private LinkedHashMap<String, Object> m_Joiners = new LinkedHashMap<String, Object>();
	// Currently active presenters, keyed by joiner ID.
	private LinkedHashMap<String, Object> m_Presenters = new PresenterMap();
	// The application configuration currently in effect (max concurrent presenters, overwrite-when-full,
	// AirPlay exclusive mode, ...).
	AppSetting m_Setting = null;

	/**
	 * True when no presenter job is outstanding. It starts true so the first transfer does not
	 * wait.
	 */
	private AtomicBoolean m_PresenterJobCompleteEvent = new AtomicBoolean(true);
	/**
	 * Fields written under offerJobLock are volatile so other threads see the latest value.
	 */
	private volatile NSSHostJoiner m_PendingStopPresenter = null;
	public volatile boolean m_PendingFullViewReplace = false;
	public volatile int m_PendingFullViewTargetDisplayID = -1;

	NSSServiceDelegate m_ServiceDelegate = null;

	// Render frame-rate statistics updated from notifications.
	float m_fpsReal;
	float m_fpsAvg;
	int m_fpsTotal;
	int m_fpsTotalTimeElapsed;
	float m_fpsMin;
	float m_fpsMax;
	private int m_dumpLoop = 0;

	@Override
	public boolean OnNewJob(String command, PMJob job) {
		synchronized (offerJobLock) {
			new PMSyncEvent();
			ParameterHelper.Out rejected = new ParameterHelper.Out<>(Boolean.FALSE);
			new Handler(Looper.getMainLooper());
			Logger.OutputLog(2, "[SEQ]    <<< NSSService.OnNewJob: " + command);
			// break setup skips creating the offer job and goes straight to the closing log and
			// return.
			setup: {
				if (command.equals("NS_CMD_Transfer")) {
					HashMap<String, Object> params = job.GetJobParameters();
					String vSrcType = "";
					String vSrcUID = "";
					String nextName = "";
					if (params.containsKey("VSrcType")) {
						Object value = params.get("VSrcType");
						if (value != null) {
							vSrcType = value.toString();
						}
					}
					if (params.containsKey("VSrcUID")) {
						Object value = params.get("VSrcUID");
						if (value != null) {
							vSrcUID = value.toString();
						}
					}
					if (params.containsKey("NextName")) {
						Object value = params.get("NextName");
						if (value != null) {
							nextName = value.toString();
						}
					}
					boolean noSrcType = vSrcType.isEmpty();
					NSSHostJoiner relayPresenter = GetActiveIncomingRelayPresenter();
					// Goes on if the request names a source type or no incoming relay presenter is
					// active. A request with no source type while a relay presenter is active is
					// rejected with -7 below.
					if (!noSrcType || relayPresenter == null) {
						NSSServiceDelegate delegate = this.m_ServiceDelegate;
						if (noSrcType && delegate != null && !delegate.canAcceptIncomingMirrorDuringRelayState()) {
							Logger.OutputLog(2,
									"[MATRIX] NSSService.OnNewJob(CMD_Transfer) rejected: outgoing relay in progress");
							HashMap<String, Object> event = new HashMap<>();
							event.put("EventName", "EventDone");
							event.put("ErrorCode", (short) -7);
							job.RaiseEvent(event);
							rejected.set(Boolean.TRUE);
						} else {
							// Wait a few rounds for the previous presenter job to complete.
							int retries = 6;
							// Waits at most 6 rounds of 500 ms (3 s) for the previous presenter
							// job, all while holding offerJobLock, so every other OnNewJob call is
							// blocked too. After the last round it carries on anyway. An interrupt
							// during the wait ends the call with a RuntimeException.
							while (!m_PresenterJobCompleteEvent.get()) {
								int remaining = retries - 1;
								if (retries <= 0) {
									break;
								}
								Logger.OutputLog(2, "[MATRIX] NSSService.OnNewJob waiting prev job done");
								try {
									Thread.sleep(500L);
									retries = remaining;
								} catch (InterruptedException e) {
									throw new RuntimeException(e);
								}
							}
							// Cleared whether the wait succeeded or ran out, so the next transfer
							// waits on this one.
							m_PresenterJobCompleteEvent.set(false);
							if (SdkWrapper.isAVA() && HDMIIn.getInstance().use_RkCamera2App()) {
								Intent hdmiIntent = new Intent("ACTION_HDMI_DETECT_CHANGE");
								hdmiIntent.putExtra("hdmi_detect", false);
								if (GetCurrentActivity() != null) {
									LocalBroadcastManager.getInstance(GetCurrentActivity().getApplicationContext())
											.sendBroadcast(hdmiIntent);
								}
							}
							// The annotator is cleared before every transfer, but only while a
							// current activity exists.
							Intent clearIntent = new Intent("ACTION_ANNOTATOR_CLEAR");
							if (GetCurrentActivity() != null) {
								LocalBroadcastManager.getInstance(GetCurrentActivity().getApplicationContext())
										.sendBroadcast(clearIntent);
							}
							ArrayList<NSSHostJoiner> presenters = GetCurrentPresenters();
							ArrayList<NSPlaybackDevice> playbackDevices = GetCurrentPlaybackDevices();
							// With AirplayexclusiveMode() 0, a single AirPlay presenter blocks
							// every new transfer with -8.
							if (m_Setting.AirplayexclusiveMode() == 0 && presenters.size() == 1
									&& presenters.get(0).JoinerID.startsWith("AirPlay")) {
								HashMap<String, Object> event = new HashMap<>();
								event.put("EventName", "EventDone");
								event.put("ErrorCode", (short) -8);
								job.RaiseEvent(event);
								rejected.set(Boolean.TRUE);
							} else {
								Iterator<Map.Entry<String, Object>> iterator = m_Presenters.entrySet().iterator();
								while (iterator.hasNext()) {
									Logger.OutputLog(2,
											"[MATRIX] NSSService.OnNewJob(CMD_Transfer) presenter feature: "
											+ ((NSSHostJoiner) iterator.next().getValue()).CurrentFeatureID);
								}
								NSSHostJoiner nextJoiner = (NSSHostJoiner) m_Joiners.get(nextName);
								int roleType;
								int currentFeature;
								if (nextJoiner != null) {
									roleType = nextJoiner.RoleType;
									currentFeature = nextJoiner.CurrentFeatureID;
									nextJoiner.CurrentVSrcType = vSrcType;
									nextJoiner.CurrentVSrcUID = vSrcUID;
									Logger.OutputLog(2,
											"[MATRIX] NSSService.OnNewJob(CMD_Transfer) stored source metadata, joiner="
											+ nextName + ", vSrcType=" + vSrcType + ", vSrcUID=" + vSrcUID);
								} else {
									// Without a known next joiner, role and feature are logged as
									// 1.
									roleType = 1;
									currentFeature = 1;
								}
								// Relay and HDMI sources get extra presenter spots.
								int reservedSpots;
								// RELAY and HDMI sources raise the limit by 2.
								if (!vSrcType.equals("RELAY") && !vSrcType.equals("HDMI")) {
									reservedSpots = 0;
								} else {
									Logger.OutputLog(2,
											"[MATRIX] NSSService.OnNewJob(CMD_Transfer) reserve an extra spot for RELAY source");
									reservedSpots = 2;
								}
								Logger.OutputLog(2,
										"[MATRIX] NSSService.OnNewJob(CMD_Transfer) checking MaxConcurrentPresenter: "
										+ m_Setting.MaxConcurrentPresenter() + ", presenters: " + presenters.size()
										+ ", devs: " + playbackDevices.size() + " reserved: " + reservedSpots
										+ ", vSrcType: " + vSrcType + ", vSrcUID: " + vSrcUID + ", role: " + roleType
										+ ", currFeature: " + currentFeature);
								// Reads the default setting rather than m_Setting. A failure to
								// run the command is only logged and does not stop the transfer.
								if (AppSetting.GetDefaultSetting().EnableMTR() && vSrcType.equals("RELAY")) {
									try {
										String[] cmd = {"su", "-c", "echo on > /sys/class/drm/card0-HDMI-A-1/status"};
										Runtime.getRuntime().exec(cmd);
									} catch (IOException e) {
										Log.e("NSSService", e.getMessage());
									}
								}
								// Presenters and playback devices share the limit. For example,
								// max 4 with a RELAY source and 3 presenters plus 2 devices gives
								// 5 < 6, so it is accepted without replacing anything.
								if (presenters.size() + playbackDevices.size() >= m_Setting.MaxConcurrentPresenter()
										+ reservedSpots) {
									if (!m_Setting.OverwriteEnable()) {
										HashMap<String, Object> event = new HashMap<>();
										event.put("EventName", "EventDone");
										event.put("ErrorCode", (short) -8);
										job.RaiseEvent(event);
										rejected.set(Boolean.TRUE);
										break setup;
									}
									HashMap jobParams = job.GetJobParameters();
									boolean forceReplace;
									// Force may be an Integer or Long, where only 1 means true, or
									// a Boolean. Any other type fails the cast.
									if (jobParams.containsKey("Force")) {
										String forceText = "";
										if (jobParams.get("Force").getClass() == Integer.class) {
											forceText = Integer.toString(((Integer) jobParams.get("Force")).intValue());
										}
										if (jobParams.get("Force").getClass() == Long.class) {
											forceText = Long.toString(((Long) jobParams.get("Force")).longValue());
										}
										if (forceText.isEmpty()) {
											forceReplace = (Boolean) jobParams.get("Force");
										} else if (forceText.equals("1")) {
											forceReplace = true;
										} else {
											forceReplace = false;
										}
									} else {
										forceReplace = false;
									}
									Logger.OutputLog(2,
											"[MATRIX] NSSService.OnNewJob(CMD_Transfer) checking replace presenter: "
											+ forceReplace);
									// When the limit is reached, a replacement happens only if
									// overwrite is enabled and Force is set. Otherwise the job
									// ends with -8.
									if (!forceReplace) {
										HashMap<String, Object> event = new HashMap<>();
										event.put("EventName", "EventDone");
										event.put("ErrorCode", (short) -8);
										job.RaiseEvent(event);
										rejected.set(Boolean.TRUE);
										break setup;
									}
									NSSHostJoiner presenterCandidate = GetLongestPresenter(presenters);
									NSPlaybackDevice deviceCandidate = GetLongestPlaybackDevice(playbackDevices);
									// True when a relay is involved or an incoming mirror may not be accepted now.
									boolean relayContext;
									// relayContext is false only when there is no source type, no
									// active incoming relay presenter, and no delegate or a
									// delegate that accepts incoming mirrors.
									if (noSrcType && GetActiveIncomingRelayPresenter() == null) {
										NSSServiceDelegate currentDelegate = this.m_ServiceDelegate;
										if (currentDelegate == null
												|| currentDelegate.canAcceptIncomingMirrorDuringRelayState()) {
											relayContext = false;
										} else {
											relayContext = true;
										}
									} else {
										relayContext = true;
									}
									// In IllumiNet mode without a relay, only one kind of
									// candidate is kept. That is the HDMI playback device if the
									// device candidate is HDMI, otherwise the presenter.
									if (isIllumiNetMode() && !relayContext) {
										if (deviceCandidate != null && deviceCandidate.DeviceID.contains("HDMI")) {
											presenterCandidate = null;
										} else {
											deviceCandidate = null;
										}
										Logger.OutputLog(2,
												new StringBuilder()
												.append("[MATRIX] NSSService.OnNewJob(CMD_Transfer) IllumiNet (no relay) replace candidate: ")
												.append(deviceCandidate != null ? deviceCandidate.DeviceID
												: presenterCandidate != null ? presenterCandidate.JoinerID : "none")
												.append(", presenters=").append(presenters.size())
												.append(", playbackDevices=").append(playbackDevices.size())
												.toString());
									}
									// In IllumiNet mode with a relay, only incoming relay
									// presenters may be replaced. With none of them the job is
									// rejected with -8, and playback devices are never replaced.
									if (isIllumiNetMode() && relayContext) {
										// Only relayed presenters may be replaced.
										ArrayList<NSSHostJoiner> relayedPresenters = new ArrayList<>();
										for (NSSHostJoiner presenter : presenters) {
											if (presenter.IsIncomingRelaySource()) {
												relayedPresenters.add(presenter);
											}
										}
										if (relayedPresenters.isEmpty()) {
											presenterCandidate = null;
										} else {
											presenterCandidate = GetLongestPresenter(relayedPresenters);
										}
										Logger.OutputLog(2,
												new StringBuilder()
												.append("[MATRIX] NSSService.OnNewJob(CMD_Transfer) IllumiNet replace candidate: ")
												.append(presenterCandidate != null ? presenterCandidate.JoinerID
												: "none (only own sources)")
												.append(", presenters=").append(presenters.size()).append(", relayed=")
												.append(relayedPresenters.size()).append(", playbackDevices=")
												.append(playbackDevices.size()).toString());
										if (presenterCandidate == null) {
											HashMap<String, Object> event = new HashMap<>();
											event.put("EventName", "EventDone");
											event.put("ErrorCode", (short) -8);
											job.RaiseEvent(event);
											rejected.set(Boolean.TRUE);
											break setup;
										}
										deviceCandidate = null;
									}
									// With one presenter slot in use and no playback device, the
									// old presenter is not stopped here. It is kept in
									// m_PendingStopPresenter, and its DisplayID becomes the
									// full-view target for the new job.
									if (m_Setting.MaxConcurrentPresenter() == 1 && presenters.size() == 1
											&& playbackDevices.isEmpty() && presenterCandidate != null) {
										// The old presenter is stopped later, after the new one has started in full view.
										Logger.OutputLog(2,
												"[MATRIX] NSSService FullViewReplace: will start new in FullView, stop old AFTER StartFeature. old="
												+ presenterCandidate.JoinerID + " displayID=" + presenterCandidate.DisplayID);
										m_PendingStopPresenter = presenterCandidate;
										m_PendingFullViewReplace = true;
										m_PendingFullViewTargetDisplayID = presenterCandidate.DisplayID;
										Logger.OutputLog(2,
												"[MATRIX] NSSService FullViewReplace: skip immediate StopMirror, continue to CMD_Transfer");
									} else if (presenterCandidate != null && deviceCandidate != null) {
										Logger.OutputLog(2,
												"[MATRIX] NSSService.OnNewJob(CMD_Transfer) StopMirror w candidate/playbackDevice_candidate");
										// When both kinds of candidate exist, the one with the
										// earlier LastPresentTime is stopped.
										if (presenterCandidate.LastPresentTime < deviceCandidate.LastPresentTime) {
											Logger.OutputLog(2,
													"[MATRIX] NSSService.OnNewJob(CMD_Transfer) stop Mirror candidate");
											StopMirror(presenterCandidate, true);
											if (releasesOwnViewOnReplace(presenterCandidate.JoinerID.toLowerCase())) {
												Logger.OutputLog(2,
														"[MATRIX] NSSService.OnNewJob(CMD_Transfer) release airplay view");
												ReleaseDisplayView(presenterCandidate.DisplayID);
											}
										} else {
											Logger.OutputLog(2,
													"[MATRIX] NSSService.OnNewJob(CMD_Transfer) stop playbackDevice_candidate: "
													+ deviceCandidate.DeviceID);
											deviceCandidate.Stop();
											if (deviceCandidate.DeviceID.contains("HDMI")) {
												StopMedia("HDMI", -1);
											}
										}
									} else if (presenterCandidate != null && deviceCandidate == null) {
										Logger.OutputLog(2,
												"[MATRIX] NSSService.OnNewJob(CMD_Transfer) StopMirror w/o playbackDevice_candidate");
										StopMirror(presenterCandidate, true);
										if (releasesOwnViewOnReplace(presenterCandidate.JoinerID.toLowerCase())) {
											ReleaseDisplayView(presenterCandidate.DisplayID);
										}
									} else if (presenterCandidate == null && deviceCandidate != null) {
										Logger.OutputLog(2,
												"[MATRIX] NSSService.OnNewJob(CMD_Transfer) stop playbackDevice_candidate hdmi");
										deviceCandidate.Stop();
										if (deviceCandidate.DeviceID.contains("HDMI")) {
											StopMedia("HDMI", -1);
										}
									}
								}
								Logger.OutputLog(2, "IPMJobDelegate.OnNewJob - Setup transfer job");
								NSSOfferJob offerJob = new NSSOfferJob();
								offerJob.Init("NS_CMD_Transfer", job, this);
								// The pending full-view flags are written into the job parameters
								// before the job runs, with LayoutAction 6 and the old presenter's
								// display as target.
								if (m_PendingFullViewReplace) {
									Logger.OutputLog(2,
											"[MATRIX] NSSService FullViewReplace: injecting eAction_FullView target="
											+ m_PendingFullViewTargetDisplayID);
									params.put("LayoutAction", 6);
									params.put("LayoutTarrget", m_PendingFullViewTargetDisplayID);
								}
								job.SetJobImpl(offerJob);
								Logger.OutputLog(2, "[SEQ] IPMJobDelegate.OnNewJob - SetTimeOut 16s");
								job.SetTimeOut(16000);
								m_pOfferJob = offerJob;
							}
						}
					} else {
						Logger.OutputLog(2,
								"[MATRIX] NSSService.OnNewJob(CMD_Transfer) rejected: incoming Tx mirror while active incoming relay presenter exists, incomingVSrcType="
								+ vSrcType + ", incomingNextName=" + nextName + ", blockingRelayJoiner="
								+ relayPresenter.JoinerID + ", blockingRelayVSrcType=" + relayPresenter.CurrentVSrcType
								+ ", blockingRelayVSrcUID=" + relayPresenter.CurrentVSrcUID);
						HashMap<String, Object> event = new HashMap<>();
						event.put("EventName", "EventDone");
						event.put("ErrorCode", (short) -7);
						job.RaiseEvent(event);
						rejected.set(Boolean.TRUE);
					}
				} else if (command.equals("NSS_CMD_StopFeature")) {
					Intent clearIntent = new Intent("ACTION_ANNOTATOR_CLEAR");
					if (GetCurrentActivity() != null) {
						LocalBroadcastManager.getInstance(GetCurrentActivity().getApplicationContext())
								.sendBroadcast(clearIntent);
					}
					Logger.OutputLog(2, "IPMJobDelegate.OnNewJob - Setup stop job");
					NSSOfferJob offerJob = new NSSOfferJob();
					offerJob.Init("NSS_CMD_StopFeature", job, this);
					HashMap<String, Object> params = job.GetJobParameters();
					Object joinerID;
					if (params == null) {
						joinerID = null;
					} else {
						joinerID = params.get("JoinerID");
					}
					// The joiner ID is passed only when it is a String. A missing map or other
					// type passes null.
					captureStopSessionForJob(offerJob, joinerID instanceof String ? (String) joinerID : null, null);
					job.SetJobImpl(offerJob);
					Logger.OutputLog(2, "IPMJobDelegate.OnNewJob - SetTimeOut 16sec");
					job.SetTimeOut(16000);
					m_pOfferJob = offerJob;
				} else if (command.equals("NSS_CMD_SuspendFeature")) {
					Logger.OutputLog(2, "IPMJobDelegate.OnNewJob - Setup suspend job");
					NSSOfferJob offerJob = new NSSOfferJob();
					offerJob.Init("NSS_CMD_SuspendFeature", job, this);
					// Suspend and resume jobs get no timeout here, unlike transfer and stop jobs,
					// which get 16 s.
					job.SetJobImpl(offerJob);
					m_pOfferJob = offerJob;
				} else if (command.equals("NSS_CMD_ResumeFeature")) {
					Logger.OutputLog(2, "PMJobDelegate.OnNewJob - Setup resume job");
					NSSOfferJob offerJob = new NSSOfferJob();
					offerJob.Init("NSS_CMD_ResumeFeature", job, this);
					job.SetJobImpl(offerJob);
					m_pOfferJob = offerJob;
				}
			}
			Logger.OutputLog(2, "[SEQ]    >>> NSSService.OnNewJob: " + command);
			// Returns false only for rejected transfers, which have already raised EventDone with
			// -7 or -8. Unknown commands return true without setting a job implementation.
			return !(Boolean) rejected.get();
		}
	}

	@Override
	public void OnNotified(String notification, HashMap<String, Object> params) {
		int frameCount = (Integer) params.get("FrameCount");
		int elapsedMs = (Integer) params.get("TimeElasped");
		// Frames per second over this interval, for example 60 frames in 2000 ms gives 30. An
		// elapsed time of 0 gives Infinity, or NaN with 0 frames.
		float fps = frameCount / (elapsedMs / 1000.0F);
		m_fpsReal = fps;
		// A negative m_fpsMin or m_fpsMax is treated as not yet set.
		if (fps < m_fpsMin || m_fpsMin < 0.0F) {
			m_fpsMin = fps;
		}
		if (fps > m_fpsMax || m_fpsMax < 0.0F) {
			m_fpsMax = fps;
		}
		// The totals add up over every notification, so m_fpsAvg is the average since the totals
		// last started.
		m_fpsTotal += frameCount;
		m_fpsTotalTimeElapsed += elapsedMs;
		m_fpsAvg = m_fpsTotal / (m_fpsTotalTimeElapsed / 1000.0F);
		// The post-increment makes this log every 31st notification.
		if (m_dumpLoop++ >= 30) {
			m_dumpLoop = 0;
			Logger.OutputLog(2, "fps = " + frameCount + " time = " + elapsedMs + " fpsReal = " + m_fpsReal);
		}
		HashMap<String, Object> opParams = new HashMap<>();
		HashMap<String, Object> opResult = new HashMap<>();
		opParams.put("FPS", m_fpsReal);
		PMOperationManager.defaultOperationManager()
				.ExecSelfOperation("GUIStatusInfoExecutor", "PM_OP_StatusInfo_Update_Render_FPS", opParams, opResult);
	}

	public void OnSetAudioMute(HashMap<String,Object > params, HashMap<String,Object > result) {
		// Index 0 unmutes and any other value mutes. The change runs on the main thread.
		final boolean bMute = ((Integer)params.get("Index")).equals(0) ? false : true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SoundUtils.setMute(bMute);
			}
		});

	}

	public void OnSetAudioVolume(HashMap<String,Object > params, HashMap<String,Object > result) {
		// Index is scaled by 1/30, so 15 gives 0.5 and 30 gives 1.0.
		final float volume = ((Integer)params.get("Index")).floatValue() / 30.0f;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SoundUtils.SetVolume(volume);
			}
		});

	}
}
