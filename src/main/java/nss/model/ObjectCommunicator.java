/*
 * Lazily created single instance, shared through getInstance. It caches the last camera device
 * name and user plus four integer states, and forwards updates to whichever standby and player
 * activities are registered. Values are cached even when no activity is registered, so the getters
 * return the latest ones. Registering an activity does not replay them.
 */
package nss.model;

import android.util.Log;

public class ObjectCommunicator{

	private static ObjectCommunicator instance = null;
    public static final String CAMERADEVICE = "camera";
    public static final String SPEAKERDEVICE = "speaker";
    public static final String SCREENSHARE = "screenShare";
    public static final String COLLABSPOT = "collabSpot";

	private String mCamDeviceName = "";
	private String mCamUserName = "";
    /**
     * Cached per-type values as passed in; each stays 0 until a matching update arrives.
     */
    private int isCameraExist = 0;
    private int isSpeakerExist = 0;

    private int screenShareState = 0;
    private int collabSpotState = 0;

	private NSSActivity mStandByActivity;
	private NSSActivity mPlayerActivity;

	private static final String TAG = ObjectCommunicator.class.getName();


	private ObjectCommunicator(){}

	public static ObjectCommunicator getInstance(){
		if(instance == null)
			instance = new ObjectCommunicator();

		return instance;
	}

	public void registerPlayerActivity(NSSActivity Activity){
        mPlayerActivity = Activity;

	}

	public void unRegisterPlayerActivity(){
        mPlayerActivity = null;
	}

	public void registerStandByActivity(NSSActivity Activity){
        mStandByActivity = Activity;
	}

	public void unRegisterStandByActivity(){
        mStandByActivity = null;
	}

	/**
	 * Only the standby activity is told about the camera device; the player activity is not.
	 */
	public void sendDataToStandByActivity(String deviceName, String userName){

		mCamDeviceName = deviceName;
		mCamUserName = userName;

		if(mStandByActivity != null){
			mStandByActivity.onShowCameraDevice(deviceName, userName);
		}

		return;
	}


    public void sendIsDeviceExistToStandByActivity(String deviceName, int isExist){

		// An unrecognised name changes no cached state but is still forwarded to both activities.
		if(ObjectCommunicator.CAMERADEVICE.equals(deviceName)){
			isCameraExist = isExist;
		}else if(ObjectCommunicator.SPEAKERDEVICE.equals(deviceName)){
            isSpeakerExist = isExist;
        }else if(ObjectCommunicator.SCREENSHARE.equals(deviceName)){
            screenShareState = isExist;
        }else if(ObjectCommunicator.COLLABSPOT.equals(deviceName)){
            collabSpotState = isExist;
        }
		// An exception from either activity is logged and swallowed; if the standby activity
		// throws, the player activity is not notified.
		try {
			if (mStandByActivity != null ) {
				mStandByActivity.onShowIsDeviceExist(deviceName, isExist);
			}

			if (mPlayerActivity != null ) {
				mPlayerActivity.onShowIsDeviceExist(deviceName, isExist);
			}
		}catch (Exception e){
			Log.e(TAG, e.getMessage());

		}

		return;
	}

	public String getCamDeviceName(){
		return mCamDeviceName;
	}

	public String getCamUserName(){
		return mCamUserName;
	}

    public int getIsCameraDeviceExist(){
        return isCameraExist;
    }

    public int getIsSpeakerDeviceExist(){
        return isSpeakerExist;
    }
    public int getScreenShareState(){
        return screenShareState;
    }
    public int getCollabSpotState(){
        return collabSpotState;
    }

}
