/*
 * Defines feature identifiers and states as enums carrying integer values. A base class stores a
 * feature's ID and the default server, and offers empty lifecycle hooks for subclasses. It also
 * converts configuration feature names into IDs and IDs into bit flags.
 */
package nss.model;

public class NSSFeature {

    public enum FeatureID{
        kNSSServer_Feature_None(0),
        kNSSServer_Feature_ScreenMirror(1),
        kNSSServer_Feature_Cam(2),
        kNSSServer_Feature_AudioInputOutput(3),
        kNSSServer_Feature_ScreenMirrorMulticast(4);

        private final int value;
        private FeatureID(int value){
            this.value = value;
        }
        /**
         * This value is the enum's own number, not the flag TranslateFeatureID returns.
         */
        public int getValue(){
            return this.value;
        }
    }
    public enum FeatureState{
        kNSSServer_FeatureState_Init(0),
        kNSSServer_FeatureState_Preparing(1),
        kNSSServer_FeatureState_Running(2),
        kNSSServer_FeatureState_Suspend(3),
        kNSSServer_FeatureState_Stopping(4),
        kNSSServer_FeatureState_None(5);

        private final int value;
        private FeatureState(int value){
            this.value = value;
        }
        public int getValue(){
            return this.value;
        }
    }
	public FeatureID m_FeatureID = FeatureID.kNSSServer_Feature_None;
	public NSSServer m_nSSServer;

	public NSSFeature(FeatureID FeatureID)
	{
		m_FeatureID = FeatureID;
		// The server is read once, when the feature is constructed.
		m_nSSServer = NSSServer.GetDefaultNSSServer();
	}

	public void OnFeatureStart(){};
	public void OnFeatureStop(){};
	public void OnFeatureRestart(){};
	public void OnFeatureDidStart(){};
	public void OnFeatureDidStop(){};
	public void OnFeatureDidRestart(){};

	/**
	 * The flag differs from getValue: for example, AudioInputOutput has value 3 but maps to
	 * 0x1000, and ScreenMirrorMulticast has value 4 but maps to 0x0800. Each ID other than None
	 * gets a distinct single bit, so results can be combined with OR; None maps to 0.
	 */
	public static int TranslateFeatureID(FeatureID FeatureID){
		int ret = 0;
		switch(FeatureID){
		    case kNSSServer_Feature_None:
		        break;
		    case kNSSServer_Feature_ScreenMirror:
		        ret = 0x1;
		        break;
		    case kNSSServer_Feature_Cam:
		        ret = 0x2;
		        break;
		    case kNSSServer_Feature_AudioInputOutput:
		        ret = 0x1000;
		        break;
		    case kNSSServer_Feature_ScreenMirrorMulticast:
		        ret = 0x0800;
		        break;
		    default:
		        break;
		}
		return ret;
	}

	/**
	 * Unrecognized names map to kNSSServer_Feature_None, and a null name throws
	 * NullPointerException at the first equals call.
	 */
	public static FeatureID TranslateFeatureName(String FeatureName){
		FeatureID ret =  FeatureID.kNSSServer_Feature_None;
		if (FeatureName.equals("PM_Feature_Desktop")){
			ret = FeatureID.kNSSServer_Feature_ScreenMirror;
		}else if(FeatureName.equals("PM_Feature_Cam")){
			ret = FeatureID.kNSSServer_Feature_Cam;
		}else if (FeatureName.equals("PM_Feature_AudioInputOutput")){
			ret = FeatureID.kNSSServer_Feature_AudioInputOutput;
		}else if(FeatureName.equals("PM_Feature_DesktopCopy")){
			ret = FeatureID.kNSSServer_Feature_ScreenMirrorMulticast;
		}
		return ret;
	}
}
