/*
 * Base activity that subclasses extend, giving them do-nothing defaults for window, slideshow,
 * background and device hooks, plus three pieces of shared behavior. A static registry keyed by
 * runtime class holds weak references to live instances: `registerCurrentInstance` adds an entry,
 * `getCurrentInstanceInternal` looks one up, and `unregisterCurrentInstance` removes it. A list of
 * result observers can be added to and removed from. Annotation overlays are attached to and
 * hidden in a host view group, which subclasses supply by overriding `getAnnotationOverlayHost`.
 */
package nss.model;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NSSActivity extends ComponentActivity {
	public static final int LAST_REQUEST_CODE = 1;

	private static final String TAG = "NSSActivity";
	/**
	 * Guarded by synchronizing on the map itself; the weak references let a destroyed activity be
	 * collected even if it never unregisters.
	 */
	private static final Map<Class<? extends NSSActivity>, WeakReference<NSSActivity>> sCurrentInstances =
			new HashMap<>();

	public static final int kPurpose_None   = 0;
	public static final int kPurpose_Standby  = 1;
	public static final int kPurpose_DisplayView = 2;

	public static final int kStateInit = 0;
	public static final int kStateRunning = 1;
	public static final int kStateSurfaceReady = 2;
	public static final int kStateSurfaceDestroyed = 3;

	/**
	 * Tries the exact class first and drops its entry if the activity was collected, then falls
	 * back to any live instance of a registered subclass. For example, asking for NSSActivity when
	 * only SubA is registered misses the exact lookup, then matches SubA because
	 * NSSActivity.isAssignableFrom(SubA) is true. If several subclasses are live, HashMap order
	 * decides which one comes back.
	 */
	public static <T extends NSSActivity> T getCurrentInstanceInternal(Class<T> clazz) {
		synchronized (sCurrentInstances) {
			WeakReference<NSSActivity> reference = sCurrentInstances.get(clazz);
			if (reference != null) {
				NSSActivity activity = reference.get();
				if (activity != null) {
					return clazz.cast(activity);
				}
				sCurrentInstances.remove(clazz);
			}

			// Cleared entries found here are only skipped, because removing during this iteration
			// would throw ConcurrentModificationException.
			for (Map.Entry<Class<? extends NSSActivity>, WeakReference<NSSActivity>> entry : sCurrentInstances.entrySet()) {
				if (!clazz.isAssignableFrom(entry.getKey())) {
					continue;
				}
				NSSActivity activity = entry.getValue().get();
				if (activity == null) {
					continue;
				}
				return clazz.cast(activity);
			}
			return null;
		}
	}

	public NSSEvent StateChanged = new NSSEvent();
	protected boolean m_isActive = false;
	protected int m_WinMode = 0;
	protected boolean m_isPairing;

	public interface LifeObserver{
		void OnDestroy();
	}

	public interface ResultObserver{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	protected LifeObserver m_LifeObserver = null;
	protected ArrayList<ResultObserver> m_ResultObserverList = new ArrayList<>();
	
	/**
	 * Duplicates, judged by equals, are ignored, so adding the same observer twice needs only one
	 * removal.
	 */
	public synchronized void AddResultObserver(ResultObserver observer){
        if(!m_ResultObserverList.contains(observer)){
        	m_ResultObserverList.add(observer);
        }
	}

	public int GetPurpose(){
		return kPurpose_None;
	}

	public int GetWinMode(){return m_WinMode;};
	
	public boolean IsActive(){
		return m_isActive;
	}

	public boolean IsPairing() {
		return m_isPairing;
	}

	public boolean Resume(){
		return false;
	};
	public void SetLifeObserver(LifeObserver observer){
		m_LifeObserver = observer;
	}
	
	public synchronized void RemoveResultObserver(ResultObserver observer){
        if(m_ResultObserverList.contains(observer)){
        	m_ResultObserverList.remove(observer);
        }
	}
	
	public boolean Suspend(){
		return false;
	};

	public void SetActivateSlideshow(){}

	public void LeavePrewarmPresentation(){}

	public void SetSlideshowDrawable(Object info){}

	public void registryWifiPermissionReceiver(Object info){}

	public void unRegistryWifiPermissionReceiver(){}

	public boolean ChangeWindowMode(int windowMode, NSSFloatingWin win){return false;}

	public Object QueryInterface(String onlyOption){
		return null;
	}

	public Object GetOverlayWidget(){return null;}

	/**
	 * A View may have only one parent, and addView on a view that already has one throws, so the
	 * overlay is first taken out of any other parent. An overlay already inside the host is not
	 * added again, only made visible.
	 */
	public void attachAnnotationOverlay(View overlay) {
		if (overlay == null) {
			Log.e(TAG, "attachAnnotationOverlay: overlay null");
			return;
		}
		ViewGroup host = getAnnotationOverlayHost();
		// The base host is null, so this path is taken unless a subclass overrides
		// getAnnotationOverlayHost.
		if (host == null) {
			Log.e(TAG, "attachAnnotationOverlay: host null for " + getClass().getSimpleName());
			return;
		}
		ViewParent parent = overlay.getParent();
		ViewGroup parentGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
		if (parentGroup != null && parentGroup != host) {
			parentGroup.removeView(overlay);
		}
		if (overlay.getParent() == null) {
			host.addView(
					overlay,
					new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
		}
		overlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Only hides the overlay and leaves it in the host, so a later attach just shows it again
	 * without re-adding it.
	 */
	public void detachAnnotationOverlay(View overlay) {
		if (overlay == null) {
			Log.e(TAG, "detachAnnotationOverlay: overlay null");
			return;
		}
		overlay.setVisibility(View.GONE);
	}

	public ViewGroup getAnnotationOverlayHost() {
		return null;
	}

	public void SetBackgroundMode(int mode){};

	public void UpdateBackgroundInfo(){};

	public void onShowCameraDevice(String onlyOption, String description){
		/**
		 * no implementation
		 */
	};

	public void onShowIsDeviceExist(String onlyOption, int description){
		/**
		 * no implementation
		 */
	};

	/**
	 * Keyed by runtime class, so a second instance of the same subclass replaces the first one's
	 * entry.
	 */
	public void registerCurrentInstance(){
		synchronized (sCurrentInstances) {
			sCurrentInstances.put(getClass(), new WeakReference<NSSActivity>(this));
		}
	}

	public void setIsPairing(boolean isPairing) {
		m_isPairing = isPairing;
	}

	/**
	 * Removes the entry only while it still points at this instance, so an older instance tearing
	 * down cannot erase a newer one's registration.
	 */
	public void unregisterCurrentInstance(){
		synchronized (sCurrentInstances) {
			WeakReference<NSSActivity> reference = sCurrentInstances.get(getClass());
			NSSActivity activity = reference == null ? null : reference.get();
			if (reference != null && activity == this) {
				sCurrentInstances.remove(getClass());
			}
		}
	}
}
