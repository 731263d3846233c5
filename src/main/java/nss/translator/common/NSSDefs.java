/*
 * Holds the string keys, numeric codes and enums shared by the translator's command, notification
 * and property traffic, so sending and receiving code spell command names, argument keys and
 * result codes the same way. NSSConstants pairs each command or notification name with its
 * argument keys. NSSError and the top-level int constants give result values. The enums name role,
 * player, core, presenter, network and check-point states. Nothing here has behaviour or state,
 * and every field is a compile-time constant, so it is inlined into the classes that read it and a
 * changed value needs those classes recompiled.
 */
package nss.translator.common;

/**
 * Everything is reached statically, for example NSSDefs.NSS_ErrorCode_Success or
 * NSSDefs.PlayerState.kPlayerState_Init, with no NSSDefs instance.
 */
public class NSSDefs
{
    /**
     * This is a non-static inner class, yet each field in it is a static final constant, so
     * callers read NSSDefs.NSSConstants.CMD_AddJoiner without creating any object. The naming
     * pattern is a command or notification constant followed by constants carrying _ARG_ (or Arg)
     * for the keys of its arguments.
     */
    public class NSSConstants
    {
        /**
         * The CMDHandler_ strings equal later CMD_ strings ("AddJoiner", "RemoveJoiner",
         * "UpdateAdmUIPlay" and others), so a map or switch keyed on the string value treats both
         * constants as one entry.
         */
        public static final String CMDHandler_Adm_AddJoiner                             = "AddJoiner";
        public static final String CMDHandler_Adm_RemoveJoiner                          = "RemoveJoiner";
        
        public static final String CMDHandler_Adm_UpdateAdmUIFullScreen                = "UpdateAdmUIFullScreen";
        /**
         * Argument keys are short words reused across commands: "Presenter" serves the
         * full-screen, play and stop updates alike, so a key alone does not tell which command a
         * value belongs to.
         */
        public static final String CMDHandler_Adm_UpdateAdmUIFullScreen_ARG_Presenter  = "Presenter";
        public static final String CMDHandler_Adm_UpdateAdmUIFullScreen_ARG_Status     = "Status";
        
        public static final String CMDHandler_Adm_UpdateAdmUIPlay                       = "UpdateAdmUIPlay";
        public static final String CMDHandler_Adm_UpdateAdmUIPlay_ARG_Presenter         = "Presenter";
        public static final String CMDHandler_Adm_UpdateAdmUIPlay_ARG_FeatureName       = "FeatureName";
        
        public static final String CMDHandler_Adm_UpdateAdmUIStop                       = "UpdateAdmUIStop";
        public static final String CMDHandler_Adm_UpdateAdmUIStop_ARG_Presenter         = "Presenter";
        public static final String CMDHandler_Adm_UpdateAdmUIStop_ARG_FeatureName       = "FeatureName";
        
        /**
         * Three constants hold "ChangeToNormal": this one,
         * CMDHandler_ControlMode_Change2ConfNormal and CMD_Change2ConfNormal. A string comparison
         * against any of them gives the same result.
         */
        public static final String CMDHandler_Change2ConfNormal                         = "ChangeToNormal";

        public static final String CMDHandler_ControlMode_Change2ConfCtrl               = "ChangeToConfCtrl";
        public static final String CMDHandler_ControlMode_Change2ConfNormal             = "ChangeToNormal";
        public static final String CMDHandler_ControlMode_NotifyTxScreenMirroring       = "NotifyTxScreenMirroring";

        public static final String CMDHandler_AddJoinerStatusObserver                   = "AddJoinerStatusObserver";
        public static final String CMDHandler_RemoveJoinerStatusObserver                = "RemoveJoinerStatusObserver";
        
        /**
         * These are property names, kept apart from commands: IsAdminExist differs in spelling
         * from the CheckAdminExist command and its "AdminExist" key.
         */
        public static final String PROPERTY_IsAdminExist                 = "IsAdminExist";
        public static final String PROPERTY_IsConferenceControlDisable   = "IsConferenceControlDisable";
        public static final String PROPERTY_IsRxControlBackChannel       = "IsRxControlBackChannel";

        /**
         * The started notification carries six argument keys: file count, file stem, sender,
         * joiner count, joiner stem and session. The stopped notification below keeps the four
         * joiner and session keys but has no file keys.
         */
        public static final String Notify_DS_ShareSessionStarted                        = "NotifyDS_ShareSessionStarted";
        public static final String Notify_DS_ShareSessionStarted_ARG_FileCount          = "FileCount";
        public static final String Notify_DS_ShareSessionStarted_ARG_FileID_Base        = "File";
        public static final String Notify_DS_ShareSessionStarted_ARG_FromJoinerID       = "FromJoinerID";
        public static final String Notify_DS_ShareSessionStarted_ARG_JoinerCount        = "JoinerCount";
        public static final String Notify_DS_ShareSessionStarted_ARG_JoinerID_Base      = "Joiner";
        public static final String Notify_DS_ShareSessionStarted_ARG_SessionID          = "SessionID";
        
        public static final String Notify_DS_ShareSessionStopped                        = "NotifyDS_ShareSessionStopped";
        public static final String Notify_DS_ShareSessionStopped_ARG_FromJoinerID       = "FromJoinerID";
        public static final String Notify_DS_ShareSessionStopped_ARG_JoinerCount        = "JoinerCount";
        public static final String Notify_DS_ShareSessionStopped_ARG_JoinerID_Base      = "Joiner";
        public static final String Notify_DS_ShareSessionStopped_ARG_SessionID          = "SessionID";

        //CMD API
        public static final String ReturnCode                                     = "ErrorCode";
        /**
         * EventName equals CMD_Transfer_Event_Name. The ReturnCode constant just above holds
         * "ErrorCode", as do CMD_Transfer_RetCode and CMD_CheckPairingPassCode_Return_Code, so a
         * result map read through any of them uses one key.
         */
        public static final String EventName                                      = "EventName";
        
        /**
         * The two conference-mode strings here match the CMDHandler_ControlMode_ ones above.
         */
        public static final String CMD_Change2ConfNormal                          = "ChangeToNormal";
        public static final String CMD_Change2ConfCtrl                            = "ChangeToConfCtrl";
        public static final String CMD_GetJoinerList                              = "GetJoinerList";
        
        /**
         * CMD_AddJoiner and CMD_ObserverAddJoiner are both "AddJoiner", and CMD_RemoveJoiner and
         * CMD_ObserverRemoveJoiner are both "RemoveJoiner". Each pairs with the same "JoinerID"
         * key, so the string value cannot tell the observer form from the plain one.
         */
        public static final String CMD_AddJoiner                                  = "AddJoiner";
        public static final String CMD_AddJoiner_ARG_JoinerID                     = "JoinerID";
        
        public static final String CMD_ObserverRemoveJoiner                       = "RemoveJoiner";
        public static final String CMD_ObserverRemoveJoiner_ARG_JoinerID          = "JoinerID";    

        public static final String CMD_ObserverAddJoiner                          = "AddJoiner";
        public static final String CMD_ObserverAddJoiner_ARG_JoinerID            = "JoinerID";
        
        public static final String CMD_RemoveJoiner                               = "RemoveJoiner";
        public static final String CMD_RemoveJoiner_ARG_JoinerID                  = "JoinerID";
        
        /**
         * The observer commands take an "ObserverID" key. These constant names have no underscore
         * before ARG, which matters when searching for them.
         */
        public static final String CMD_AddJoinerStatusObserver                    = "AddJoinerStatusObserver";
        public static final String CMD_AddJoinerStatusObserverARG_ObserverID      = "ObserverID";
        
        public static final String CMD_RemoveJoinerStatusObserver                 = "RemoveJoinerStatusObserver";
        public static final String CMD_RemoveJoinerStatusObserverARG_ObserverID   = "ObserverID";
        
        //ProjectMate
        public static final String CMD_SetAdminPasswd                             = "SetAdminPassword";
        /**
         * SetAdminPassword has two keys, one for the new password and one for the old.
         */
        public static final String CMD_SetAdminPasswd_Arg_NewPassword             = "NewPassword";
        public static final String CMD_SetAdminPasswd_Arg_OldPassword             = "OldPassword";
        
        public static final String CMD_CheckAdminExist                            = "CheckAdminExist";
        public static final String CMD_CheckAdminExist_ARG_AdminExist             = "AdminExist";
        
        /**
         * ResetAdminPassword has no argument key declared here.
         */
        public static final String CMD_ResetAdminPasswd                           = "ResetAdminPassword";
        
        /**
         * This command string uses the PM_PBC_CMD_ prefix seen in the top-level PM constants. Its
         * three keys carry a password, a role type and a user name.
         */
        public static final String CMD_SetRoleAttribute                           = "PM_PBC_CMD_Set_Attributes";
        public static final String CMD_SetRoleAttribute_ARG_PASSWORD              = "Password";
        public static final String CMD_SetRoleAttribute_ARG_ROLETYPE              = "RoleType";
        public static final String CMD_SetRoleAttribute_ARG_USERNAME              = "UserName";
        
        /**
         * The pair names the two directions of a matrix operation, server to service and service
         * to server.
         */
        public static final String CMD_MatrixOperationServerToService             = "MatrixOperationServerToService";
        public static final String CMD_MatrixOperationServiceToServer             = "MatrixOperationServiceToServer";
        
        public static final String CMD_CameraHeight                               = "CameraHeight";
        public static final String CMD_CameraWidth                                = "CameraWidth";    
        
        //NSS
        public static final String CMD_AcquireCamera                              = "AcquireCamera";
        /**
         * Acquire, release and camera status change sit with the "Token" and "JobName" keys
         * declared next. The status-change value is spelled exactly as shown, so match it through
         * this constant rather than retyping the text.
         */
        public static final String CMD_ReleaseCamera                              = "ReleaseCamera";
        public static final String CMD_Camera_Status_Change                       = "CameraStatusChagne";
        public static final String CMD_ARG_CameraToken                            = "Token";
        public static final String CMD_ARG_JobName                                = "JobName";
        
        /**
         * Suspend, resume and stop each carry the NSS_CMD_ prefix. Each has both a plain
         * ...FeatureID constant and an _ARG_FeatureID constant, and all of them hold "FeatureID".
         */
        public static final String CMD_SuspendFeature                             = "NSS_CMD_SuspendFeature";
        public static final String CMD_SuspendFeatureID                           = "FeatureID";
        
        public static final String CMD_ResumeFeature                              = "NSS_CMD_ResumeFeature";
        public static final String CMD_ResumeFeatureID                            = "FeatureID";
        
        public static final String CMD_StopFeature                                = "NSS_CMD_StopFeature";
        public static final String CMD_StopFeatureID                              = "FeatureID";
        
        public static final String CMD_SuspendFeature_ARG_FeatureID               = "FeatureID";

        /**
         * The TargetJoiner keys reuse "JoinerID", the same key as the joiner commands and
         * CMD_ARG_RequestCameraJoinerID.
         */
        public static final String CMD_SuspendFeature_ARG_Requester               = "Requester";
        public static final String CMD_SuspendFeature_ARG_TargetJoiner            = "JoinerID";
        
        public static final String CMD_ResumeFeature_ARG_FeatureID                = "FeatureID";

        public static final String CMD_ResumeFeature_ARG_Requester                = "Requester";
        public static final String CMD_ResumeFeature_ARG_TargetJoiner             = "JoinerID";
        
        public static final String CMD_StopFeature_ARG_FeatureID                  = "FeatureID";

        public static final String CMD_StopFeature_ARG_Requester                  = "Requester";
        public static final String CMD_StopFeature_ARG_TargetJoiner               = "JoinerID";
        
        public static final String CMD_ARG_RequestCameraJoinerID                  = "JoinerID";
        
        //NSS CMD
        public static final String CMD_Transfer                                   = "NS_CMD_Transfer";
        /**
         * StartFeatureID and StartFeatureOptions give the keys for starting a feature. The
         * transfer command declared above them ("NS_CMD_Transfer") has its own keys under
         * CMD_Transfer_ARG_.
         */
        public static final String CMD_StartFeatureID                             = "FeatureID";
        public static final String CMD_StartFeatureOptions                        = "FeatureOptions";
        /**
         * This group repeats the CMDHandler_Adm_UpdateAdmUIPlay strings at the top.
         */
        public static final String CMD_UpdateAdmUIPlay                            = "UpdateAdmUIPlay";
        public static final String CMD_UpdateAdmUIPlay_ARG_FeatureName            = "FeatureName";
        public static final String CMD_UpdateAdmUIPlay_ARG_Presenter              = "Presenter";    
        
        public static final String CMD_Transfer_Event_Name                        = "EventName";
        public static final String CMD_Transfer_Event_Done                        = "EventDone";
        
        public static final String CMD_Transfer_RetCode                           = "ErrorCode";
        
        /**
         * These are the transfer argument keys. The layout-target key has the exact spelling
         * shown, so build argument maps with this constant rather than a typed literal.
         */
        public static final String CMD_Transfer_ARG_FeatureID                     = "FeatureID";
        public static final String CMD_Transfer_ARG_Force                         = "Force";
        public static final String CMD_Transfer_ARG_VSrcUID                       = "VSrcUID";
        public static final String CMD_Transfer_ARG_VSrcType                      = "VSrcType";
        public static final String CMD_Transfer_ARG_NextName                      = "NextName";
        public static final String CMD_Transfer_ARG_LayoutTarget                  = "LayoutTarrget";
        public static final String CMD_Transfer_ARG_LayoutAction                  = "LayoutAction";
        public static final String CMD_Transfer_ARG_EnableRemoteCursor            = "EnableRemoteCursor";
        public static final String CMD_Transfer_ARG_DisplayID                     = "DisplayID";
        public static final String CMD_Transfer_ARG_DisplayMode                   = "DisplayMode";
        public static final String CMD_Transfer_ARG_EnableUSBBackChannel          = "EnableUSBBackChannel";
        
        /**
         * SetResolution and SetAudioMute both use the key "Index", while GetAudioMute has a "Mute"
         * key.
         */
        public static final String CMD_GetResolution                              = "GetResolution";
        public static final String CMD_SetResolution                              = "SetResolution";
        public static final String CMD_SetResolution_ARG_Index                    = "Index";
        public static final String CMD_GetAudioVolume                             = "GetAudioVolume";
        public static final String CMD_SetAudioVolume                             = "SetAudioVolume";
        public static final String CMD_GetAudioMute                               = "GetAudioMute";
        public static final String CMD_GetAudioMute_ARG_Mute                      = "Mute";
        
        public static final String CMD_SetAudioMute                               = "SetAudioMute";
        public static final String CMD_SetAudioMute_ARG_Index                     = "Index";
        
        //vurbo related
        public static final String CMD_VurboJoinerID                  = "JoinerID";
        /**
         * One task group: keys for joiner, task ID, reason, recognition mode and two language
         * lists, then command names for getting an access token, ticket and upload ticket, with a
         * status name for each plus webhook status and event. Its joiner key is again "JoinerID".
         */
        public static final String CMD_VurboTaskID                    = "VurboTaskID";
        public static final String CMD_VurboReason                    = "VurboReason";
        public static final String CMD_VurboRecognitionMode           = "VurboRecognitionMode";
        public static final String CMD_VurboTranscriptionLanguages    = "VurboTranscriptionLanguages";
        public static final String CMD_VurboTranslationLanguages      = "VurboTranslationLanguages";
        public static final String CMD_GetVurboAccessToken            = "GetVurboAccessToken";
        public static final String CMD_GetVurboUploadTicket           = "GetVurboUploadTicket";
        public static final String CMD_GetVurboTicket                 = "GetVurboTicket";
        public static final String CMD_VurboAccessTokenStatus         = "VurboAccessTokenStatus";
        public static final String CMD_VurboTicketStatus              = "VurboTicketStatus";
        public static final String CMD_VurboUploadTicketStatus        = "VurboUploadTicketStatus";
        public static final String CMD_VurboWebhookStatus             = "VurboWebhookStatus";
        public static final String CMD_VurboWebhookEvent              = "VurboWebhookEvent";
        
        /**
         * Ticket status values are plain strings. A String.equals check against them is
         * case-sensitive, so "OK" and "ok" differ.
         */
        public static final String VurboTicketStatus_OK                = "OK";
        public static final String VurboTicketStatus_Failed            = "Failed";
        public static final String VurboTicketStatus_Timeout           = "Timeout";
        public static final String VurboTicketStatus_NotConnected      = "NotConnected";
        public static final String VurboTicketStatus_Deactivated       = "Deactivated";
        public static final String VurboTicketStatus_RecordingNotFound = "RecordingNotFound";
        
        //hotspot
        public static final String CMD_GetSpeakphone                  = "GetSpeakphone";
        /**
         * These are the hotspot-reset query and action names and the AirView address query.
         */
        public static final String CMD_GetRstHotSpot                  = "GetRstHotSpot";
        public static final String CMD_RstHotSpot                     = "RstHotSpot";
        public static final String CMD_GetAirViewAddress              = "GetAirViewAddress";
        
        //for Admin User Interface
        public static final String CMD_UpdateAdmUIFullScreen          = "UpdateAdmUIFullScreen";
        /**
         * These match the CMDHandler_Adm_UpdateAdmUIFullScreen group: "UpdateAdmUIFullScreen" with
         * the keys "Presenter" and "Status".
         */
        public static final String CMD_UpdateAdmUIFullScreen_ARG_Presenter = "Presenter";
        public static final String CMD_UpdateAdmUIFullScreen_ARG_Status = "Status";
        
        /**
         * These match the CMDHandler_Adm_UpdateAdmUIStop group string for string.
         */
        public static final String CMD_UpdateAdmUIStop                = "UpdateAdmUIStop";
        public static final String CMD_UpdateAdmUIStop_ARG_Presenter  = "Presenter";
        public static final String CMD_UpdateAdmUIStop_ARG_FeatureName= "FeatureName";

        //MPC related
        public static final String CMD_ReceiverPermitMirroring        = "ReceiverPermitMirroring";
        public static final String CMD_ReverseMirrorValid             = "ReverseMirrorValid";
        
        //Pair
        public static final String CMD_RequestPairingPassCode              = "RequestPairingPassCode";
        /**
         * CheckPairingData and CheckPairingPassCode share the "MacAddress", "IP" and "Name" keys.
         * Only the pass-code check adds "RequestCode", "PassCode" and "ReCheck", plus an
         * "ErrorCode" result key.
         */
        public static final String CMD_CheckPairingData                    = "CheckPairingData";
        public static final String CMD_CheckPairingData_ARG_MacAddress     = "MacAddress";
        public static final String CMD_CheckPairingData_ARG_IP             = "IP";
        public static final String CMD_CheckPairingData_ARG_Name           = "Name";
        public static final String CMD_CheckPairingPassCode                = "CheckPairingPassCode";
        public static final String CMD_CheckPairingPassCode_ARG_RequestCode= "RequestCode";
        public static final String CMD_CheckPairingPassCode_ARG_PassCode   = "PassCode";
        /**
         * The constant is named ReChecked, but the key it holds is "ReCheck".
         */
        public static final String CMD_CheckPairingPassCode_ARG_ReChecked  = "ReCheck";
        public static final String CMD_CheckPairingPassCode_ARG_MacAddress = "MacAddress";
        public static final String CMD_CheckPairingPassCode_ARG_IP         = "IP";
        public static final String CMD_CheckPairingPassCode_ARG_Name       = "Name";
        public static final String CMD_CheckPairingPassCode_Return_Code    = "ErrorCode";
        public static final String CMD_RequestClosingPassCodeWindow        = "RequestClosingPassCodeWindow";
        public static final String CMD_CheckReceiverActivate               = "CheckReceiverActivate";
        
        //Device list related
        public static final String CMD_AMSConnectedStatus                  = "AMSConnectedStatus";
        /**
         * The connected-status name and the query name differ only by the Get prefix.
         */
        public static final String CMD_GetAMSConnected                     = "GetAMSConnected";
        
        //USB Power related
        public static final String CMD_USBPowerUp                          = "USBPowerUp";
        
        public static final String CMD_GetCameraList                       = "GetCameraList";
        
        /**
         * The capability query has a single key, "IsUdpSupport".
         */
        public static final String CMD_GetRtpMediaCapability               = "GetRtpMediaCapability";
        public static final String CMD_GetRtpMediaCapability_ARG_IsUdpSupport = "IsUdpSupport";
        
        public static final String CMD_EnterFullViewMode                   = "EnterFullViewMode";
        public static final String CMD_LeaveFullViewMode                   = "LeaveFullViewMode";
        
        /**
         * Player attributes come from one command with five keys. The resolution key is the short
         * "Res", not "Resolution".
         */
        public static final String CMD_GetPlayerAttributes                 = "GetPlayerAttributes";
        public static final String CMD_GetPlayerAttributes_ARG_Mute        = "Mute";
        public static final String CMD_GetPlayerAttributes_ARG_RadioBand   = "RadioBand";
        public static final String CMD_GetPlayerAttributes_ARG_Resolution  = "Res";
        public static final String CMD_GetPlayerAttributes_ARG_Volume      = "Volume";
        public static final String CMD_GetPlayerAttributes_ARG_AirViewAddress = "AirViewAddress";
 
        //Device type
        public static final int  kDevice_iPad            = 0x0;
        /**
         * Device type codes run without gaps from 0x0 to 0x10 (0 to 16), so a check 0 <= t <= 0x10
         * accepts every listed device.
         */
        public static final int  kDevice_iPad2           = 0x1;
        public static final int  kDevice_iPhone          = 0x2;
        public static final int  kDevice_iPod_touch      = 0x3;
        public static final int  kDevice_WinPC           = 0x4;
        public static final int  kDevice_MacPC           = 0x5;
        public static final int  kDevice_LinuxDevice     = 0x6;
        public static final int  kDevice_RTD1185v1       = 0x7;
        public static final int  kDevice_RTD1185v2       = 0x8;
        public static final int  kDevice_AndroidPhone    = 0x9;
        public static final int  kDevice_AndroidTablet   = 0xa;
        public static final int  kDevice_Chrome          = 0xb;
        public static final int  kDevice_HDMITx          = 0xc;
        public static final int  kDevice_EZCastmDNS      = 0xd;
        public static final int  kDevice_iOS             = 0xe;
        public static final int  kDevice_mDNSTxtV1Hdmi   = 0xf;
        public static final int  kDevice_mDNSTxtV1Camera = 0x10;
        
        /**
         * At 0xffff (65535), kDevice_Unknown lies outside that run, so the range check above
         * rejects it.
         */
        public static final int  kDevice_Unknown         = 0xffff;
    };
    /**
     * Result codes held as short: zero is success and failures run from -1 to -12. Values 0 to -8
     * match the int NSS_ErrorCode_ constants below, but -9 here is TimeOut while the int -9 is
     * NSS_ErrorCode_NotExist, so read a code through the set it came from.
     */
    public class NSSError
    {
        public static final short kNSS_ErrorCode_Success                       = 0;
        public static final short kNSS_ErrorCode_GenericError                  = -1;
        public static final short kNSS_ErrorCode_ArgError                      = -2;
        public static final short kNSS_ErrorCode_JoinerNotExist                = -3;
        public static final short kNSS_ErrorCode_PresenterNotExist             = -4;
        public static final short kNSS_ErrorCode_FeatureNotSupport             = -5;
        public static final short kNSS_ErrorCode_FeatureExist                  = -6;
        public static final short kNSS_ErrorCode_OtherTaskInprogress           = -7;
        public static final short kNSS_ErrorCode_PresenterExist                = -8;
        public static final short kNSS_ErrorCode_TimeOut                       = -9;
        /**
         * Codes -10 to -12 have no counterpart among the int codes, which end at
         * NSS_ErrorCode_Last = -9.
         */
        public static final short kNSS_ErrorCode_SendCommandFailed             = -10;
        public static final short kNSS_ErrorCode_AcquireDisplayViewFailed      = -11;
        public static final short kNSS_ErrorCode_ChangeDisplayModeFailed       = -12;
    };
    /**
     * Each role carries an explicit int instead of relying on ordinal(). Basic is 1 and Adm is 2,
     * the same numbers as PMCONFERENCE_JOINER_ROLETYPE_BASIC and _ADMIN.
     */
    public enum NSSRoleType
    {
        kNSSRoleType_Basic                 (0x0001/*NSS_Joiner_RoleType_Basic*/),
        kNSSRoleType_Adm                   (0x0002/*NSS_Joiner_RoleType_Admin*/);
        
        private final int value;
        
        NSSRoleType(int value)
        {
            this.value = value;
        }
        
        /**
         * Returns the declared number, for example 2 for kNSSRoleType_Adm. ordinal() would give 1,
         * and unlike ordinal() this value stays the same if the constants are reordered.
         */
        public int getValue()
        {
            return value;
        }
    }
    
    /**
     * No explicit values are declared, so ordinal() follows declaration order: Init 0, Paused 1,
     * Running 2, Stopped 3. Inserting a constant shifts every later ordinal.
     */
    public enum PlayerState
    {
        kPlayerState_Init,
        kPlayerState_Paused,
        kPlayerState_Running,
        kPlayerState_Stopped,

    }
    
    /**
     * Ordinals are likewise positional: Init 0, Playing 1, Stopping 2, Stopped 3.
     */
    public enum CoreState
    {
        kCoreState_Init,
        kCoreState_Playing,
        kCoreState_Stopping,
        kCoreState_Stopped,

    }
    
    /**
     * There are five presenter states with positional ordinals, from kNone at 0 to kExchange at 4.
     */
    public enum PresenterState
    {
        kNone,
        kPlaying,
        kWaitForPlay,
        kWaitForStop,
        kExchange,
    }

    /**
     * The enum name is spelled exactly as declared, and references must use that spelling.
     */
    public enum NetwordState
    {
        kNS_WIFI,
        kNS_STATION,
    }
    
    /**
     * There are ten check points in declaration order: seven service, first-frame and
     * first-feature points, then three audio-configuration points.
     */
    public enum CheckPointType
    {
         kCP_PMS_Inited,
         kCP_PMS_ServiceStarted,
         kCP_PMS_ServiceStopped,
         kCP_First_iFrame_Start,
         kCP_First_iFrame_Received,
         kCP_First_Feature_Stopped,
         kCP_First_Feature_Wait,
         
         kCP_Config_Audio,
         kCP_Config_Audio_Stream_Present,
         kCP_Config_Audio_Stream_NotPresent,
    }
   
    /**
     * Message codes are the distinct ints 0 to 4, so a switch on them has one case per code. A new
     * code needs an unused value.
     */
    public static final int MSG_SEND_CAMERA_PARAMS0    = 0;
    public static final int MSG_SEND_CAMERA_PARAMS1    = 1;
    public static final int MSG_SEND_RECT_SIZE         = 2;
    public static final int MSG_SEND_ZOOM_AREA         = 3;
    public static final int MSG_SEND_ROTATE_DEG        = 4;
    
    /**
     * Joiner status changes are 1 for new, 2 for leave and 3 for attribute change.
     */
    public static final int PMCONFERENCE_STATUS_JOINER_NEW             = 0x0001;
    public static final int PMCONFERENCE_STATUS_JOINER_LEAVE           = 0x0002;
    public static final int PMCONFERENCE_STATUS_JOINER_CHANGEATTRIBUTE = 0x0003;
    
    /**
     * Basic is 1 and admin is 2. MIX is 3, which equals 1 | 2, the bitwise OR of the other two.
     */
    public static final int PMCONFERENCE_JOINER_ROLETYPE_BASIC         = 0x0001;
    public static final int PMCONFERENCE_JOINER_ROLETYPE_ADMIN         = 0x0002;
    public static final int PMCONFERENCE_JOINER_ROLETYPE_MIX           = 0x0003;
    
    //PM related
    public static final String PM_PBC_CMD_SET_HOST_ROLEINFO                 = "PM_PBC_CMD_Set_Host_RoleInfo";
    /**
     * Each key of the host role-info command repeats the PM_PBC_CMD_Set_Host_ stem of the command.
     */
    public static final String PM_PBC_CMD_SET_HOST_ROLEINFO_ARG_ROLETYPE    = "PM_PBC_CMD_Set_Host_RoleType";
    public static final String PM_PBC_CMD_SET_HOST_ROLEINFO_ARG_FIRSTAUTH   = "PM_PBC_CMD_Set_Host_FirstAuth";
    public static final String PM_PBC_CMD_SET_HOST_ROLEINFO_ARG_PASSWORD    = "PM_PBC_CMD_Set_Host_Password";
    
    /**
     * PM results 0, -1 and -2 carry the same numbers and meanings as the first three NSS codes.
     */
    public static final int PM_ErrorCode_Success                 = 0;
    public static final int PM_ErrorCode_GenericError            = -1;
    public static final int PM_ErrorCode_ArgError                = -2;
    
    /**
     * These command results skip -1 and -2. Here -3 means not supported, while
     * NSS_ErrorCode_JoinerNotExist is also -3, so the meaning depends on which command produced
     * it.
     */
    public static final int PM_PBC_CMD_CR_SUCCESS                      = 0;
    public static final int PM_PBC_CMD_CR_NOTSUPPORT                   = -3;
    public static final int PM_PBC_CMD_CR_FEATURE_EXIST                = -4;
    
    /**
     * Each int code 0 to -9 belongs to one error. A code c is in range when NSS_ErrorCode_Last <=
     * c <= NSS_ErrorCode_Success, so -5 is in range and -10 is not.
     */
    public static final int NSS_ErrorCode_Success                 = 0;
    public static final int NSS_ErrorCode_GenericError            = -1;
    public static final int NSS_ErrorCode_ArgError                = -2;
    public static final int NSS_ErrorCode_JoinerNotExist          = -3;
    public static final int NSS_ErrorCode_PresenterNotExist       = -4;
    public static final int NSS_ErrorCode_FeatureNotSupport       = -5;
    public static final int NSS_ErrorCode_FeatureExist            = -6;
    public static final int NSS_ErrorCode_OtherTaskInprogress     = -7;
    public static final int NSS_ErrorCode_PresenterExist          = -8;
    public static final int NSS_ErrorCode_NotExist                = -9;
    /**
     * Last shares -9 with NotExist; it marks the lower bound and is not a separate error.
     */
    public static final int NSS_ErrorCode_Last                    = -9;
    
    //Project id/key
    public static final String PROJECT_NAME = "Example_Android_Rx";
    public static final String PROJECT_KEY = "YOUR_PROJECT_KEY";
    public static final String PROJECT_ADMIN_PWD = "YOUR_PROJECT_ADMIN_PWD";

}
