/*
 * Collects the numeric codes and string keys that other code exchanges. These are lifecycle states
 * with explicit integer values, result and error codes, and bit-flag sets for feature types,
 * requirements, options and stream events. There are also HID device and action codes, and long
 * lists of string keys for notifications, commands, operations, configuration entries and their
 * arguments. Nothing here holds state or runs logic: every member is an enum constant or a static
 * final compile-time constant. javac inlines String and primitive constants into each class that
 * reads them, so a changed value reaches a caller only after that caller is recompiled.
 */
package nss.translator.PMPlayer;

/**
 * The nested classes are inner (non-static) classes, but they declare only constant variables, so
 * they are read as PMDefs.PMConstants.X and so on without any instance; constructing one would
 * need an enclosing PMDefs instance.
 */
public class PMDefs {
    /**
     * Each state carries an explicit code equal to 1000 plus its position, so kState_Uninit is
     * 1000 and kState_OutSession is 1009. Code that stores or exchanges a state as an int should
     * use getValue(), not ordinal(), which would give 0 through 9; reordering constants keeps
     * getValue() stable but shifts ordinal().
     */
    public enum PMState {
        kState_Uninit(1000),
        kState_Init(1001),
        kState_Running(1002),
        kState_Stopping(1003),
        kState_Stopped(1004),
        kState_Paused(1005),
        kState_Exception(1006),
        kState_Exit(1007),
        kState_InSession(1008),
        kState_OutSession(1009);
        /**
         * Set once per constant; the enum offers no lookup from an int back to a constant, so
         * turning a received code into a state means scanning values() for a match.
         */
        private final int value;
        /**
         * Enum constructors are implicitly private, so the codes come only from the constant list
         * above.
         */
        PMState(int value)
        {
            this.value = value;
        }
        /**
         * Returns the explicit code, e.g. kState_Paused.getValue() is 1005.
         */
        public int getValue(){
            return value;
        }
    }
    /**
     * Most keys are built as "PM_" plus a suffix; joining two literals still yields a compile-time
     * constant, so these values can serve as case labels in a switch on String. Argument keys such
     * as "FeatureID", "JoinerID", "Width" and "Height" recur under many command names with
     * identical values, so the same literal names that argument in each of those commands.
     */
    public class PMConstants
    {
        /**
         * Its value equals its own name, "EventName".
         */
        public static final String EventName="EventName";
        /**
         * Resolves to the single string "PM_Notification_Domain_Status_Changed"; the
         * Notify_DomainHandle and Notify_State keys after it are plain upper-case literals without
         * the "PM_" prefix.
         */
        public static final String NOTIFICATION_DOMAIN_STATUS_CHANGE = "PM_"+"Notification_Domain_Status_Changed";
        public static final String NOTIFICATION_DOMAIN_STATUS_Notify_DomainHandle = "DOMAINHANDLE";
        public static final String NOTIFICATION_DOMAIN_STATUS_Notify_State = "STATE"; 
        public static final String NOTIFICATION_JINGLEDOMAIN_STATUS_CHANGE = "PM_"+"Notification_JingleDomain_Status_Changed";

        
        
        /**
         * The scan-status notification name has the "PM_" prefix, while its "Status" key is a bare
         * literal.
         */
        public static final String NOTIFICATION_BELONGINGS_SCAN_STATUS = "PM_"+"Notification_Belongings_Scan_Status";
        public static final String NOTIFICATION_BELONGINGS_SCAN_STATUS_Notify_Status = "Status";

        /**
         * These two keys have values identical to their own names, unlike the prefixed keys around
         * them.
         */
        public static final String ENABLE_ANDROID_AUDIO_API ="ENABLE_ANDROID_AUDIO_API";
        public static final String ENABLE_FIT_TO_SCREEN ="ENABLE_FIT_TO_SCREEN";
        
        public static final String NOTIFICATION_Value  = "VALUE";
        
        /**
         * The two live-domain names differ only in their suffix, "Lan" versus "Jingle".
         */
        public static final String LIVEDOMAIN_LAN   = "LiveDomain_Lan";
        public static final String LIVEDOMAIN_JINGLE   = "LiveDomain_Jingle";

        /**
         * These are consecutive shorts 0 through 3, not bit flags, so they are compared for
         * equality rather than masked.
         */
        public static final short kLiveDomain_Out = 0;
        public static final short kLiveDomain_In = 1;
        public static final short kLiveDomain_LoginProgress = 2;
        public static final short kLiveDomain_LogoutProgress = 3;
        
        /**
         * Among these feature keys, FEATURE_SupportOptions is the one whose value uses "Desktop_"
         * rather than "Feature_" after the prefix, giving "PM_Desktop_SupportOptions".
         */
        public static final String FEATURE_Requirement   = "PM_"+"Feature_Requirement";
        public static final String FEATURE_SupportOptions   = "PM_"+"Desktop_SupportOptions";
        public static final String FEATURE_CAM   = "PM_"+"Feature_Cam";
        public static final String FEATURE_AUDIOINPUTOUTPUT   = "PM_"+"Feature_AudioInputOutput";
        public static final String FEATURE_DESKTOP   = "PM_"+"Feature_Desktop";
        public static final String FEATURE_PUSHDESKTOP   = "PM_"+"Feature_PushDesktop";
        public static final String FEATURE_DESKTOPCOPY   = "PM_"+"Feature_DesktopCopy";
        /**
         * Same value, "DisplayID", as PBC_CMD_STARTFEATURE_ARG_DISPLAYID further down, so both
         * names address one map entry.
         */
        public static final String FEATURE_Property_DisplayID   = "DisplayID";

        /**
         * All desktop configuration keys resolve to "PM_Desktop_..." strings. "PM_Desktop_Enable"
         * is a prefix of the three Enable_ variants, so code matching keys by prefix rather than
         * equality would catch all four.
         */
        public static final String FEATURE_DESKTOP_Config_Enable_TxReverseCtrl   = "PM_"+"Desktop_Enable_TxReverseCtrl";
        public static final String FEATURE_DESKTOP_Config_Enable_CMS   = "PM_"+"Desktop_Enable_CMS";
        public static final String FEATURE_DESKTOP_Config_Enable_CollabSpot   = "PM_"+"Desktop_Enable_CollabSpot";
        public static final String FEATURE_DESKTOP_Config_Enable   = "PM_"+"Desktop_Enable";
        public static final String FEATURE_DESKTOP_Config_UserName   = "PM_"+"Desktop_UserName";
        public static final String FEATURE_DESKTOP_Config_Password   = "PM_"+"Desktop_Password";
        public static final String FEATURE_DESKTOP_Config_AutoAdjust   = "PM_"+"Desktop_Auto_Adjust";
        public static final String FEATURE_DESKTOP_Config_Extended   = "PM_"+"Desktop_Extended";
        public static final String FEATURE_DESKTOP_Config_ExtendedDisplayName   = "PM_"+"Desktop_Extended_DisplayName";
        public static final String FEATURE_DESKTOP_Config_MirrorMain   = "PM_"+"Desktop_MirrorMain";
        public static final String FEATURE_DESKTOP_Config_MirrorArea   = "PM_"+"Desktop_MirrorArea";
        /**
         * Each mirror-area key resolves to "PM_Desktop_MirrorArea_" plus Left, Top, Width or
         * Height, extending the MirrorArea key above them.
         */
        public static final String FEATURE_DESKTOP_Config_MirrorArea_Left   = "PM_"+"Desktop_MirrorArea_Left";
        public static final String FEATURE_DESKTOP_Config_MirrorArea_Top   = "PM_"+"Desktop_MirrorArea_Top";
        public static final String FEATURE_DESKTOP_Config_MirrorArea_Width   = "PM_"+"Desktop_MirrorArea_Width";
        public static final String FEATURE_DESKTOP_Config_MirrorArea_Height   = "PM_"+"Desktop_MirrorArea_Height";
        public static final String FEATURE_DESKTOP_Config_MirrorAreaChange   = "PM_"+"Desktop_MirrorArea_Change";
        public static final String FEATURE_DESKTOP_Config_Cursor_Blending   = "PM_"+"Desktop_Config_Cursor_Blending";
        public static final String FEATURE_DESKTOP_Config_Overlay_Blending   = "PM_"+"Desktop_Config_Overlay_Blending";
        public static final String FEATURE_DESKTOP_Config_Reconstruct   = "PM_"+"Desktop_Reconstruct";
        public static final String FEATURE_DESKTOP_Config_Disable_Matrix   = "PM_"+"Desktop_Disable_Matrix";
        public static final String FEATURE_DESKTOP_Config_SupportMultiCast   = "PM_"+"Desktop_SupportMultiCast";
        
        /**
         * Operation names carry "PM_OP_" written as one literal rather than a concatenation; the
         * result is the same kind of constant either way.
         */
        public static final String OP_PlayMedia   = "PM_OP_PlayMedia";
        public static final String OP_PlayMedia_Arg_FeatureID   = "FeatureID";
        public static final String OP_PlayMedia_Arg_ControllerName   = "ControllerName";
        /**
         * Its value "ErrorCode" is shared with OP_PlayRtsp_Ret_Code and ReturnCode, so all three
         * read the same result entry.
         */
        public static final String OP_PlayMedia_Ret_Code  = "ErrorCode";
        
        /**
         * The browser-transmit operations come as an Open, Start and Stop triple with one argument
         * set, mirrored by the RTSP triple below; both argument sets use the same literals.
         */
        public static final String OP_PlayBrowserTx_Open   = "PM_OP_PlayBrowserTx_Open";
        public static final String OP_PlayBrowserTx_Start   = "PM_OP_PlayBrowserTx_Start";
        public static final String OP_PlayBrowserTx_Stop   = "PM_OP_PlayBrowserTx_Stop";
        public static final String OP_PlayBrowserTx_Arg_FeatureID   = "FeatureID";
        public static final String OP_PlayBrowserTx_Arg_DeviceID   = "DeviceID";
        public static final String OP_PlayBrowserTx_Arg_ControllerName   = "ControllerName";
        
        public static final String OP_PlayRtsp_Open   = "PM_OP_PlayRtsp_Open";
        public static final String OP_PlayRtsp_Start   = "PM_OP_PlayRtsp_Start";
        public static final String OP_PlayRtsp_Stop   = "PM_OP_PlayRtsp_Stop";
        public static final String OP_PlayRtsp_Arg_FeatureID   = "FeatureID";
        public static final String OP_PlayRtsp_Arg_DeviceID   = "DeviceID";
        public static final String OP_PlayRtsp_Arg_ControllerName   = "ControllerName";
        public static final String OP_PlayRtsp_Ret_Code  = "ErrorCode";
        
        /**
         * The Update_* variants each extend "PM_OP_StatusInfo_Update" with a suffix, while the
         * argument keys below are bare upper-case names.
         */
        public static final String OP_StatusInfo_Update   = "PM_OP_StatusInfo_Update";
        public static final String OP_StatusInfo_Update_HDMI_Input_FPS   = "PM_OP_StatusInfo_Update_HDMI_Input_FPS";
        public static final String OP_StatusInfo_Update_Decode_FPS   = "PM_OP_StatusInfo_Update_Decode_FPS";
        public static final String OP_StatusInfo_Update_Render_FPS   = "PM_OP_StatusInfo_Update_Render_FPS";
        public static final String OP_StatusInfo_Update_View_Render_FPS   = "PM_OP_StatusInfo_Update_View_Render_FPS";
        /**
         * BPS, FPS, DECODE_FPS and RENDER_FPS each come as a value key and a "_MAX" key differing
         * only in that suffix.
         */
        public static final String OP_StatusInfo_Arg_HDMI_INPUT_FPS  = "HDMI_INPUT_FPS";
        public static final String OP_StatusInfo_Arg_RTT  = "RTT";
        public static final String OP_StatusInfo_Arg_BPS  = "BPS";
        public static final String OP_StatusInfo_Arg_BPS_MAX  = "BPS_MAX";
        public static final String OP_StatusInfo_Arg_FPS  = "FPS";
        public static final String OP_StatusInfo_Arg_FPS_MAX  = "FPS_MAX";
        /**
         * RSSI has two keys, one named for a dB reading and one for a percentage.
         */
        public static final String OP_StatusInfo_Arg_RSSI_dB  = "RSSI_dB";
        public static final String OP_StatusInfo_Arg_RSSI_Percent  = "RSSI_Percent";
        public static final String OP_StatusInfo_Arg_DECODE_FPS  = "DECODE_FPS";
        public static final String OP_StatusInfo_Arg_DECODE_FPS_MAX  = "DECODE_FPS_MAX";
        public static final String OP_StatusInfo_Arg_RENDER_FPS  = "RENDER_FPS";
        public static final String OP_StatusInfo_Arg_RENDER_FPS_MAX  = "RENDER_FPS_MAX";
        public static final String OP_StatusInfo_Arg_DisplayViewID  = "DisplayViewID";
        public static final String OP_StatusInfo_Arg_DECODE_WIDTH   = "DECODE_WIDTH";
        public static final String OP_StatusInfo_Arg_DECODE_HEIGHT   = "DECODE_HEIGHT";
        public static final String OP_StatusInfo_Arg_RENDERER_TYPE   = "RENDERER_TYPE";
        public static final String OP_StatusInfo_Arg_HARDWARE_DECODE   = "HARDWARE_DECODE";
        public static final String OP_StatusInfo_Arg_DIRECT_RENDER   = "DIRECT_RENDER";
        public static final String OP_StatusInfo_Arg_HDMI_WIDTH   = "HDMI_WIDTH";
        public static final String OP_StatusInfo_Arg_HDMI_HEIGHT   = "HDMI_HEIGHT";
 
        
        /**
         * GetPreview and GetPreview2 use the same five argument literals; only the command strings
         * differ, "PM_DTS_CMD_GetPreview" and "PM_DTS_CMD_GetPreview2".
         */
        public static final String DTS_CMD_GetPreview = "PM_"+"DTS_CMD_GetPreview";
        public static final String DTS_CMD_GetPreview_ARG_RxTicket   = "RxTicket";
        public static final String DTS_CMD_GetPreview_ARG_ExchangeID   = "ExchangeID";
        public static final String DTS_CMD_GetPreview_ARG_Quality  = "Quality";
        public static final String DTS_CMD_GetPreview_ARG_Width  = "Width";
        public static final String DTS_CMD_GetPreview_ARG_Height  = "Height";
        public static final String DTS_CMD_GetPreview2 = "PM_"+"DTS_CMD_GetPreview2";
        public static final String DTS_CMD_GetPreview2_ARG_RxTicket   = "RxTicket";
        public static final String DTS_CMD_GetPreview2_ARG_ExchangeID   = "ExchangeID";
        public static final String DTS_CMD_GetPreview2_ARG_Quality  = "Quality";
        public static final String DTS_CMD_GetPreview2_ARG_Width  = "Width";
        public static final String DTS_CMD_GetPreview2_ARG_Height  = "Height";
        /**
         * These two notification names carry no "PM_" prefix.
         */
        public static final String NOTIFICATION_FPS_UPDATE = "Notification_FPS_Update";
        public static final String NOTIFICATION_BPS_UPDATE = "Notification_BPS_Update";
        
        /**
         * The command string is "PM_PBC_CMD_Set_StreamMode", with an underscore between Set and
         * StreamMode that the constant's name lacks.
         */
        public static final String CMD_SetStreamMode   = "PM_PBC_CMD_Set_StreamMode";
        public static final String CMD_SetStreamMode_ARG_FeatureID   = "FeatureID";
        public static final String CMD_SetStreamMode_ARG_Mode   = "Mode";
        public static final String CMD_SetStreamMode_ARG_Width   = "Width";
        public static final String CMD_SetStreamMode_ARG_Height   = "Height";
        
        /**
         * Both feature-request notification names are unprefixed.
         */
        public static final String NOTIFICATION_FEATURE_REQUEST_INIT = "Notification_Feature_Request_Init";
        public static final String NOTIFICATION_FEATURE_REQUEST_PLAY = "Notification_Feature_Request_Play";
        
        /**
         * Argument values mostly mirror each constant's suffix, but casing differs, e.g.
         * ..._ARG_rtd1185_ResIndex resolves to "RTD1185_ResIndex". Lookups should therefore go
         * through the constant rather than a hand-typed string.
         */
        public static final String  PBC_CMD_STARTFEATURE = "PM_PBC_CMD_StartFeature";
        public static final String  PBC_CMD_STARTFEATURE_ARG_FEATUREID = "FeatureID";
        public static final String  PBC_CMD_STARTFEATURE_ARG_FEATURENAME = "FeatureName";
        public static final String  PBC_CMD_STARTFEATURE_ARG_JOINERID = "JoinerID";
        public static final String  PBC_CMD_STARTFEATURE_ARG_REQUIREMENT = "Requirement";
        public static final String  PBC_CMD_STARTFEATURE_ARG_DISPLAYMODE = "DisplayMode";
        public static final String  PBC_CMD_STARTFEATURE_ARG_DISPLAYID = "DisplayID";
        /**
         * Left, Top, Width and Height are the same bare literals used for these arguments by other
         * commands.
         */
        public static final String  PBC_CMD_STARTFEATURE_ARG_LEFT = "Left";
        public static final String  PBC_CMD_STARTFEATURE_ARG_TOP = "Top";
        public static final String  PBC_CMD_STARTFEATURE_ARG_WIDTH = "Width";
        public static final String  PBC_CMD_STARTFEATURE_ARG_HEIGHT = "Height";
        public static final String  PBC_CMD_STARTFEATURE_ARG_USEHOSTRESOLUTION = "UseHostResolution";
        public static final String  PBC_CMD_STARTFEATURE_ARG_UseTxResolution = "UseTxResolution";
        public static final String  PBC_CMD_STARTFEATURE_ARG_InitAudioSuspend = "InitAudioSuspend";
        public static final String  PBC_CMD_STARTFEATURE_ARG_FEATURE_SRCTYPE = "FeatureSrcType";
        public static final String  PBC_CMD_STARTFEATURE_ARG_FEATURE_SRCUID = "FeatureSrcUID";        
        public static final String  PBC_CMD_STARTFEATURE_ARG_rtd1185_ResIndex = "RTD1185_ResIndex";        

        /**
         * Display configuration keys resolve to "PM_Display_..." and differ from the start-feature
         * argument names: the mode is "PM_Display_Mode" here but "DisplayMode" as an argument.
         */
        public static final String  FEATURE_Display_Config_DisplayMode = "PM_"+"Display_Mode";
        public static final String  FEATURE_Display_Config_DisplayViewID = "PM_"+"Display_DisplayViewID";
        public static final String  FEATURE_Display_Config_UseTxResolution = "PM_"+"Display_UseTxResolution";
        public static final String  FEATURE_Display_Config_Width = "PM_"+"Display_Width";
        public static final String  FEATURE_Display_Config_Height = "PM_"+"Display_Height";
        
        /**
         * Stop, suspend and resume each take the same three argument literals, "FeatureID",
         * "FeatureName" and "JoinerID".
         */
        public static final String  PBC_CMD_STOPFEATURE = "PM_PBC_CMD_StopFeature";
        public static final String  PBC_CMD_STOPFEATURE_ARG_FEATUREID = "FeatureID";
        public static final String  PBC_CMD_STOPFEATURE_ARG_FEATURENAME = "FeatureName";
        public static final String  PBC_CMD_STOPFEATURE_ARG_JOINERID = "JoinerID";
        
        public static final String  PBC_CMD_SUSPENDFEATURE = "PM_PBC_CMD_SuspendFeature";
        public static final String  PBC_CMD_SUSPENDFEATURE_ARG_FEATUREID = "FeatureID";
        public static final String  PBC_CMD_SUSPENDFEATURE_ARG_FEATURENAME = "FeatureName";
        public static final String  PBC_CMD_SUSPENDFEATURE_ARG_JOINERID = "JoinerID";
        
        public static final String  PBC_CMD_RESUMEFEATURE = "PM_PBC_CMD_ResumeFeature";
        public static final String  PBC_CMD_RESUMEFEATURE_ARG_FEATUREID = "FeatureID";
        public static final String  PBC_CMD_RESUMEFEATURE_ARG_FEATURENAME = "FeatureName";
        public static final String  PBC_CMD_RESUMEFEATURE_ARG_JOINERID = "JoinerID";
        
        /**
         * Takes a single "Type" argument, the same literal as the start-document-share command
         * below.
         */
        public static final String  PBC_CMD_StopDocumentShare = "PM_PBC_CMD_StopDocumentShare";
        public static final String  PBC_CMD_StopDocumentShare_ARG_Type = "Type";
        
        
        /**
         * The audio suspend and resume commands repeat the FeatureID, FeatureName and JoinerID
         * literals under mixed-case constant names.
         */
        public static final String  PBC_CMD_SuspendFeatureAudio = "PM_PBC_CMD_SuspendFeatureAudio";
        public static final String  PBC_CMD_SuspendFeatureAudio_ARG_FeatureID = "FeatureID";
        public static final String  PBC_CMD_SuspendFeatureAudio_ARG_FeatureName = "FeatureName";
        public static final String  PBC_CMD_SuspendFeatureAudio_ARG_JoinerID = "JoinerID";

        public static final String  PBC_CMD_ResumeFeatureAudio = "PM_PBC_CMD_ResumeFeatureAudio";
        public static final String  PBC_CMD_ResumeFeatureAudio_ARG_FeatureID = "FeatureID";
        public static final String  PBC_CMD_ResumeFeatureAudio_ARG_FeatureName = "FeatureName";
        public static final String  PBC_CMD_ResumeFeatureAudio_ARG_JoinerID = "JoinerID";
        
        /**
         * Takes a single "Enable" argument.
         */
        public static final String  PBC_CMD_ShowStatusInfo = "PM_PBC_CMD_ShowStatusInfo";
        public static final String  PBC_CMD_ShowStatusInfo_ARG_Enable = "Enable";
        
        
        /**
         * Resolves to "PM_PBC_CMD_StartDocumentShare", pairing with PBC_CMD_StopDocumentShare
         * above; both use the "Type" argument literal.
         */
        public static final String  PBC_CMD_SartDocumentShare = "PM_PBC_CMD_StartDocumentShare";
        public static final String  PBC_CMD_SartDocumentShare_ARG_Type = "Type";
        
        /**
         * These keys have values equal to their own names and no "PM_" prefix.
         */
        public static final String PBC_Mic_is_open = "PBC_Mic_is_open";
        public static final String PBC_MultiMode = "PBC_MultiMode";
        public static final String PBC_Using_Miracast = "PBC_Using_Miracast";
        public static final String PBC_Enable_MultiCast = "PBC_Enable_MultiCast";
        public static final String PBC_Enable_IllumiNet = "PBC_Enable_IllumiNet";
        public static final String PBC_Product_Model = "PBC_Product_Model";
        
        /**
         * These resolve to "PM_Player_...", "PM_VS_..." and "PM_VS_Config_..." strings; a
         * constant's name does not always show the prefix its value carries.
         */
        public static final String  PLAYER_Config_LogFile = "PM_"+"Player_Config_LogFile";
        public static final String  PM_PLAYER_CONFIG_AllowedPeerType = "PM_"+"Player_Config_AllowedPeerType";
        public static final String  PM_VS_CONFIG_ENABLE_CUSTOMAVSINK = "PM_"+"VS_CONFIG_ENABLE_CUSTOMAVSINK";
        public static final String  PM_VS_CONFIG_ENABLE_RECORD = "PM_"+"VS_Config_EnableRecord";
        public static final String  PM_VS_RECORDER_ANDROID_CUSTOMAVSINK = "PM_"+"VS_RECORDER_ANDROID_CUSTOMAVSINK";

        /**
         * The audio-stream recorder keys share the "PM_AS_" prefix.
         */
        public static final String  PM_AS_CONFIG_ENABLE_RECORDER = "PM_"+"AS_Config_EnableRecorder";
        public static final String  PM_AS_CONFIG_RECORDER_NAME = "PM_"+"AS_Config_Recorder_Name";
        public static final String  PM_AS_RECORDER_ANDROID_CUSTOMBYOMSINK = "PM_"+"AS_RECORDER_ANDROID_CUSTOMBYOMSINK";
        
        /**
         * The key is a String while the DEACTIVATE value beside it is an int, so the state value
         * is carried separately from the key.
         */
        public static final String  FEATURE_DESKTOP_DESKTOP_STATE_CHANGE = "PM_"+"Desktop_State_Change";
        public static final int  FEATURE_DESKTOP_DESKTOP_STATE_DEACTIVATE = 0;
        /**
         * Subtitle command and event names equal their constant names; from Position onward the
         * keys are bare field names such as "Position" and "Content".
         */
        public static final String  PBC_Subtitle_Close = "PBC_Subtitle_Close";
        public static final String  PBC_Subtitle_Open = "PBC_Subtitle_Open";
        public static final String  PBC_Subtitle_SetSettings = "PBC_Subtitle_SetSettings";
        public static final String  PBC_Subtitle_SettingsChanged = "PBC_Subtitle_SettingsChanged";
        public static final String  PBC_Subtitle_URL = "PBC_Subtitle_URL";
        /**
         * Custom geometry uses four keys: CustomWidth, CustomHeight, CustomTop and CustomLeft.
         */
        public static final String  PBC_Subtitle_Position = "Position";
        public static final String  PBC_Subtitle_Layout = "Layout";
        public static final String  PBC_Subtitle_SourceColor = "SourceColor";
        public static final String  PBC_Subtitle_TranslatedColor = "TranslatedColor";
        public static final String  PBC_Subtitle_SourceSize = "SourceSize";
        public static final String  PBC_Subtitle_TranslatedSize = "TranslatedSize";
        public static final String  PBC_Subtitle_BackgroundOpacity = "BackgroundOpacity";
        public static final String  PBC_Subtitle_CustomWidth = "CustomWidth";
        public static final String  PBC_Subtitle_CustomHeight = "CustomHeight";
        public static final String  PBC_Subtitle_CustomTop = "CustomTop";
        public static final String  PBC_Subtitle_CustomLeft = "CustomLeft";
        public static final String  PBC_Subtitle_Content = "Content";
        
        
        /**
         * Same value, "ErrorCode", as the play-media and RTSP return keys.
         */
        public static final String ReturnCode  = "ErrorCode";
        
        /**
         * The HID-event operation and its attribute key differ only by the "_Attribute" suffix.
         */
        public static final String DT_OP_SendHIDEvent = "PM_" + "DT_OP_SendHIDEvent";
        public static final String DT_OP_SendHIDEvent_Attribute = "PM_" + "DT_OP_SendHIDEvent_Attribute";
        /**
         * These string values share names with FeatureOptions.kFeatureOptionHIDControl2 and
         * kFeatureOptionHIDControl3 (0x400 and 0x2000), but they are strings, not those bits.
         */
        public static final String DT_OP_SendHIDEvent_Attribute_HIDControl2 = "HIDControl2";
        public static final String DT_OP_SendHIDEvent_Attribute_HIDControl3 = "HIDControl3";        
        /**
         * The HIDType and HIDAction data keys share names with the nested HIDType and HIDAction
         * classes whose int codes are defined at the end of PMDefs.
         */
        public static final String DT_OP_SendHIDEvent_Data_HIDAction  = "HIDAction";
        public static final String DT_OP_SendHIDEvent_Data_HIDType  = "HIDType";
        public static final String DT_OP_SendHIDEvent_Data_Symbol  = "Symbol";
        public static final String DT_OP_SendHIDEvent_Data_ID  = "ID";
        public static final String DT_OP_SendHIDEvent_Data_MouseParam1  = "MouseParam1";
        public static final String DT_OP_SendHIDEvent_Data_MouseParam2  = "MouseParam2";
        public static final String DT_OP_SendHIDEvent_Data_TouchParam1  = "TouchParam1";
        public static final String DT_OP_SendHIDEvent_Data_TouchParam2  = "TouchParam2";
        /**
         * "Count" is also the value of Notify_View_Change_Presenters_Count.
         */
        public static final String DT_OP_SendHIDEvent_Data_Count  = "Count";
        
        /**
         * The two service names use "PMCom_" rather than "PM_".
         */
        public static final String Com_CommandService = "PMCom_" + "CommandService";
        public static final String Com_DataService = "PMCom_" + "DataService";
        
        /**
         * AirView keys are "AirView_" plus Enable, Quality, Width or Height.
         */
        public static final String PMS_AIRVIEW_Config_Enable     = "AirView_" + "Enable";
        public static final String PMS_AIRVIEW_Config_Quality    = "AirView_" + "Quality";
        public static final String PMS_AIRVIEW_Config_Width      = "AirView_" + "Width";
        public static final String PMS_AIRVIEW_Config_Height     = "AirView_" + "Height";
        /**
         * The service enable keys follow the "<Service>_Enable" pattern.
         */
        public static final String PMS_ChromecastService_Enable     = "ChromecastService_" + "Enable";
        public static final String PMS_AirplayService_Enable     = "AirplayService_" + "Enable";
        /**
         * The attribute sub-keys are bare names; the RTSP attribute set below reuses the
         * "DeviceName" literal.
         */
        public static final String PMS_AirplayService_Attributes        = "AirplayService_" + "Attributes";
        public static final String PMS_AirplayService_Attributes_DeviceName = "DeviceName";
        public static final String PMS_AirplayService_Attributes_MacAddress = "MacAddress";
        public static final String PMS_AirplayService_Attributes_IPAddress  = "IPAddress";
        public static final String PMS_AirplayService_Attributes_EnablePassCode = "EnablePassCode";
        public static final String PMS_AirplayService_Attributes_EnableYoutube  = "EnableYoutube";
        public static final String PMS_AirplayService_Attributes_ExclusiveMode  = "ExclusiveMode";
        public static final String PMS_AirplayService_Attributes_ScreenHeight   = "ScreenHeight";
        public static final String PMS_AirplayService_Attributes_ScreenWidth    = "ScreenWidth";
        
        /**
         * The eight FPS configuration keys pair Special and Presentation for indices 1 through 4,
         * each resolving to "RTSPService_Config_FPS_<n>_<kind>".
         */
        public static final String PMS_RTSPService_Enable         = "RTSPService_" + "Enable";
        public static final String PMS_RTSPService_Configs       = "RTSPService_" + "Configs";
        public static final String PMS_RTSPService_Config_FPS_1_Special          = "RTSPService_" + "Config_FPS_1_Special";
        public static final String PMS_RTSPService_Config_FPS_1_Presentation     = "RTSPService_" + "Config_FPS_1_Presentation";
        public static final String PMS_RTSPService_Config_FPS_2_Special          = "RTSPService_" + "Config_FPS_2_Special";
        public static final String PMS_RTSPService_Config_FPS_2_Presentation     = "RTSPService_" + "Config_FPS_2_Presentation";
        public static final String PMS_RTSPService_Config_FPS_3_Special          = "RTSPService_" + "Config_FPS_3_Special";
        public static final String PMS_RTSPService_Config_FPS_3_Presentation     = "RTSPService_" + "Config_FPS_3_Presentation";
        public static final String PMS_RTSPService_Config_FPS_4_Special          = "RTSPService_" + "Config_FPS_4_Special";
        public static final String PMS_RTSPService_Config_FPS_4_Presentation     = "RTSPService_" + "Config_FPS_4_Presentation";
        public static final String PMS_RTSPService_Config_Resize_support = "RTSPService_" + "Config_Resize_support";
        public static final String PMS_RTSPService_Attributes       = "RTSPService_" + "Attributes";
        public static final String PMS_RTSPService_Attributes_DeviceName = "DeviceName";
        public static final String PMS_RTSPService_Attributes_Company = "Company";
        public static final String PMS_RTSPService_Attributes_Product = "Product";
        public static final String PMS_RTSPService_Attributes_Verson  = "Verson";
        
        /**
         * The IPerf keys are "IPerfServer_" plus Enable or Path.
         */
        public static final String PMS_IPerfServer_Enable         = "IPerfServer_" + "Enable";
        public static final String PMS_IPerfServer_Path       = "IPerfServer_" + "Path";
        
        public static final String PMS_AssignDrawingColor_Enable         = "AssignDrawingColor_" + "Enable";

        
        /**
         * The LAN-domain configuration keys share "PM_LanDomain_Config_"; the discovery query and
         * answer port keys shorten to "DQ_Port" and "DA_Port" in their values.
         */
        public static final String LANDOMAIN_Config_AdvProtocol       = "PM_LanDomain_" + "Config_AdvProtocol";
        public static final String LANDOMAIN_Config_Receiption_Port   = "PM_LanDomain_" + "Config_Receiption_Port";
        public static final String LANDOMAIN_Config_Video_Port         = "PM_LanDomain_" + "Config_Video_Port";
        public static final String LANDOMAIN_Config_Audio_Port        = "PM_LanDomain_" + "Config_Audio_Port";
        public static final String LANDOMAIN_Config_DiscoveryQueryPort  = "PM_LanDomain_" + "Config_DQ_Port";
        public static final String LANDOMAIN_Config_DiscoveryAnsPort   = "PM_LanDomain_" + "Config_DA_Port";
        public static final String LANDOMAIN_Config_HostPeerTimeoutMs   = "PM_LanDomain_" + "Config_HostPeerTimeout_Ms";
        /**
         * The UDP media-channel mask declared after this key is (1<<1) + (1<<7) + (1<<15) = 2 +
         * 128 + 32768 = 32898, or 0x8082. The three bits are distinct, so the sum equals their OR.
         * Channel n is in the set when (mask & (1 << n)) != 0, so n = 7 matches and n = 2 gives 0;
         * as an int the mask can test channels 0 through 31.
         */
        public static final String LANDOMAIN_Config_UdpChannelAccept ="PM_LanDomain_" + "Config_UdpChannelAccept";

        // Bits 1, 7 and 15 mark the media channels carried over UDP
        public final static int  LANDOMAIN_UdpMediaChannels_Mask = (1<<1) + (1<<7) + (1<<15);

        
        
        /**
         * The checkpoint notification name carries no "PM_" prefix.
         */
        public static final String  NOTIFICATION_CHECKPOINTS   = "Notification_CheckPoints";



        /**
         * The view-change count key is "Count", the same literal as DT_OP_SendHIDEvent_Data_Count.
         */
        public static final String Notify_View_Change = "PM_Notify_View_Change";
        public static final String Notify_View_Change_Full_View_ID = "Full_View_ID";
        public static final String Notify_View_Change_Full_View_Mode = "Full_View_Mode";
        public static final String Notify_View_Change_Presenters_Count = "Count";        

        /**
         * Both the UFHD notification and the multicast-view notification below pair a "PM_Notify_"
         * name with bare argument keys.
         */
        public static final String  Notify_UFHD_Status   = "PM_Notify_UFHD_Status";
        public static final String  Notify_UFHD_Status_Enable   = "Enable";
        
        public static final String  Notify_MCast_View = "PM_Notify_MCast_View";
        public static final String  Notify_MCast_View_Action = "MCast_View_Action";
        public static final String  Notify_MCast_View_ID = "MCast_View_ID";

        /**
         * The argument value is "Enabled" while the constant name ends in "Enable".
         */
        public static final String OP_AirView_Control   = "PM_OP_AirView_Control";
        public static final String OP_AirView_Arg_Enable   = "Enabled";

        /**
         * Executor names are plain literals beginning with "GUI" and ending with "Executor", with
         * no "PM_" prefix; DT_OPExecutor_HID follows the same pattern.
         */
        public static final String OPExecutor_BrowserTx   = "GUIPlayBrowserTxExecutor";
        public static final String OPExecutor_AirView   = "GUIAirViewExecutor";
        public static final String OPExecutor_StatusInfo     = "GUIStatusInfoExecutor";
        public static final String OPExecutor_PlayMedia     = "GUIPlayMediaExecutor";
        public static final String OPExecutor_PlayRtsp     = "GUIPlayRtspExecutor";
        public static final String DT_OPExecutor_HID     = "GUIHIDExecutor";
        
        public static final String PBC_ConferenceService = "PBC_ConferenceService";
        
        public static final String PBC_All_hwDecoderNum  = "PBC_All_hwDecoderNum";
        public static final String PBC_Airplay_Constraint_hwDecoderNum     = "PBC_Airplay_Constraint_hwDecoderNum";
        public static final String PBC_Rtsp_Constraint_hwDecoderNum              = "PBC_Rtsp_Constraint_hwDecoderNum";
        public static final String PBC_Using_Encoder        = "PBC_Using_Encoder";
        
        public static final String VS_Video_Render_AMediaCodec        = "VS_Video_AMediaCodecRender";
        public static final String VS_Video_PacketRender        = "VS_Video_PacketRender";
        
        
        /**
         * The video receiver key starts with "VS_VIDEO_" and the audio one with "VS_Audio_", while
         * the audio decoder keys start with "Decoder_".
         */
        public static final String VS_VideoReceiver_DataContainer        = "VS_VIDEO_VideoReceiver_DataContainer";
        public static final String VS_AudioReceiver_DataContainer        = "VS_Audio_Receiver_DataContainer";
        public static final String VS_AudioDecoder_AMediaCodec        = "Decoder_AudioAMediaCodec";
        public static final String VS_AudioDecoder_AAC            = "Decoder_AAC";
        public static final String VS_AudioReceiver_Active        = "VS_Audio_Receiver_Active";
        
        
        public static final String VS_Video_Decoder_ffmpeg        = "Video_Decoder_ffmpeg_RenderingService";

        /**
         * The option keys share "PM_VS_VideoEncoder_Option", and OptionSet_OEM also extends
         * "PM_VS_VideoEncoder_", while the encoder name key uses "PM_VSP_".
         */
        public static final String VIDEO_STREAM_Config_VideoEncoderName  = "PM_VSP_VSVideoEncoder_Name";
        public static final String VIDEO_STREAM_Config_VideoEncoderOption_BitRate  = "PM_VS_VideoEncoder_Option_BitRate";
        public static final String VIDEO_STREAM_Config_VideoEncoderOption_Profile  = "PM_VS_VideoEncoder_Option_Profile";           
        public static final String VIDEO_STREAM_Config_VideoEncoderOption_Flags  = "PM_VS_VideoEncoder_Option_Flags";           
        public static final String VIDEO_STREAM_Config_VideoEncoderOptionSet_OEM  = "PM_VS_VideoEncoder_OptionSet_OEM";
        
        /**
         * The video-stream audio mode key takes one of the two values "PM_VS_Mode_Push" and
         * "PM_VS_Mode_Pull".
         */
        public static final String VIDEO_STREAM_Config_AudioMode = "PM_VS_Audio_Mode";
        public static final String VIDEO_STREAM_Config_AudioMode_Push = "PM_VS_Mode_Push";
        public static final String VIDEO_STREAM_Config_AudioMode_Pull = "PM_VS_Mode_Pull";

        public static final String VIDEO_STREAM_Config_AudioRenderName = "PM_VSC_VSAudioRender_Name";
        public static final String VIDEO_STREAM_Config_AudioDecoderName = "PM_VSC_VSAudioDecoder_Name";
        public static final String VIDEO_STREAM_Config_AudioReceiverName = "PM_VSC_VSAudioReceiver_Name";
        
        /**
         * The audio-stream mode key is distinct ("PM_AS_Audio_Mode"), but its Push and Pull values
         * are the same strings as the video-stream ones above, so a mode value compares equal
         * against either set of constants.
         */
        public static final String AUDIO_STREAM_Config_AudioMode = "PM_AS_Audio_Mode";
        public static final String AUDIO_STREAM_Config_AudioMode_Push = "PM_VS_Mode_Push";
        public static final String AUDIO_STREAM_Config_AudioMode_Pull = "PM_VS_Mode_Pull";

        /**
         * Audio-stream producer keys use "PM_ASP_" and consumer keys "PM_ASC_".
         */
        public static final String AUDIO_STREAM_Config_AudioEncoderName = "PM_ASP_ASAudioEncoder_Name";
        public static final String AUDIO_STREAM_Config_AudioReceiverName = "PM_ASC_ASAudioReceiver_Name";
        public static final String AUDIO_STREAM_Config_AudioDecoderName = "PM_ASC_ASAudioDecoder_Name";
        public static final String AUDIO_STREAM_Config_AudioRenderName = "PM_ASC_ASAudioRender_Name";
        

        
        
        /**
         * As with audio, video producer keys use "PM_VSP_" and consumer keys "PM_VSC_".
         */
        public static final String VIDEO_STREAM_Config_VideoEncoderFilterName = "PM_VSP_VSPFilter_Name";
        public static final String VIDEO_STREAM_Config_Extransmitter_Name1 = "PM_VSP_VSExtransmitter_Name1";
        public static final String VIDEO_STREAM_Config_VideoReceiverName = "PM_VSC_VSVideoReceiver_Name";
        public static final String VIDEO_STREAM_Config_VideoDecoderName = "PM_VSC_VSVideoDecoder_Name";
        public static final String VIDEO_STREAM_Config_VideoRenderName = "PM_VSC_VSVideoRender_Name";
        public static final String VIDEO_STREAM_Config_Needs2IFrame = "PM_VS_CONFIG_VIDEO_STREAM_Needs2IFrame";
        public static final String VIDEO_STREAM_AUDIO_DECODE_ACTIVE = "PM_Audio_Decode_Active";
        public static final String VIDEO_STREAM_Config_FPS = "PM_"+"Feature_Video_FPS";
        public static final String VIDEO_STREAM_Config_Record_Video = "PM_"+"VSC_Record_Video"; 
        public static final String VIDEO_STREAM_Config_EnableVideoStreamResize = "PM_VS_EnableVideoStreamResize";
        /**
         * This key and VIDEO_STREAM_Config_Scale_Down_HiDPI on the next line both resolve to
         * "PM_VS_Scale_Down_HiDPI", so they name one configuration entry.
         */
        public static final String VIDEO_STREAM_Config_ScaleDownHIDPI = "PM_VS_Scale_Down_HiDPI";
        public static final String VIDEO_STREAM_Config_Scale_Down_HiDPI = "PM_VS_Scale_Down_HiDPI";
        /**
         * Uses the "VS_" prefix rather than "PM_", as NativeLayerDecode does.
         */
        public static final String VIDEO_STREAM_Config_RenderControl = "VS_"+"VideoStream_RenderControl";
        public static final String VIDEO_STREAM_Config_AV_USING_SINGLE = "PM_VS_AV_Using_Single";
        public static final String VIDEO_STREAM_Config_CurrentFPS = "PM_VSC_Current_FPS";
        public static final String VIDEO_STREAM_Config_Decode_Mode = "PM_VS_Config_Decode_Mode";
        public static final String VIDEO_STREAM_Config_Cal_Statistics = "PM_VS_Config_Cal_Statistics";
        public static final String VIDEO_STREAM_Config_NativeLayerDecode = "VS_"+"VideoStream_NativeLayerDecode";
        public static final String VIDEO_STREAM_Config_StreamMode = "PM_VS_Config_Stream_Mode";
        public static final String VIDEO_STREAM_Config_DirectRenderViewLimit = "VS_VIDEO_Render_AMediaCodec_DirectRenderViewLimit";
        /**
         * The render-name key resolves to "InformWall_VideoRender_Name"; the other NSIW keys equal
         * their own names.
         */
        public static final String NSIW_VideoRender_Name = "InformWall_VideoRender_Name";
        public static final String NSIW_MultiViewLaneRatio = "NSIW_MultiViewLaneRatio";
        public static final String NSIW_MultiViewBolderRatio = "NSIW_MultiViewBolderRatio";
        public static final String NSIW_VideoRenderAN6_rtk1295 = "NSIW_VideoRenderAN6_rtk1295";
        public static final String ENABLE_AUDIO_SW_MIXER = "ENABLE_AUDIO_SW_MIXER";
        public static final String VIDEO_STREAM_Config_None = "";
        public static final String VIDEO_STREAM_Config_Default = "Default";
        
        /**
         * Resolves to "PM_VS_CMD_RequestKeyFrame".
         */
        public static final String VS_CMD_RequestKeyFrame = "PM_"+"VS_CMD_RequestKeyFrame";
        
    }
    /**
     * Numbered from 1, so getValue() is ordinal() plus 1: kStreamAS_Presentation is 1 and
     * kStreamAS_VideoDimension is 3.
     */
    public enum PMStream_AttributeSet {
        kStreamAS_Presentation(1),
        kStreamAS_Video(2),
        kStreamAS_VideoDimension(3);
        private final int value;
        PMStream_AttributeSet(int value)
        {
            this.value = value;
        }
        public int getValue(){
            return value;
        }
    }
    /**
     * Call-level result codes as shorts: 0 for success and -1 through -7 for failures, so any of
     * these failure codes tests below zero.
     */
    public class  PMResult {
        static public final short kError_Success = 0;
        static public final short kError_GenericError = -1;
        static public final short kError_ArgError = -2;
        static public final short kError_NotSupport = -3;
        static public final short kError_FeatureExist = -4;
        static public final short kError_FeatureNotRunning = -5;
        static public final short kError_TargetNotRespones = -6;
        static public final short kError_LastRequestNotFinish = -7;
    }
    /**
     * Player error codes form a separate range, 0 through 15, with 0 for no error. Both this table
     * and PMResult use 0 for success, but their failure values never overlap because PMResult's
     * are negative; a nonzero raw short therefore shows by its sign which table it belongs to.
     */
    public class  PMPlayerError {
        static public final short kPMSError_NoError = 0;
        static public final short kPMSError_FeatureNotSupport = 1;
        static public final short kPMSError_PeerUnreachable = 2;   
        static public final short kPMSError_PeerNotAccept = 3;   
        static public final short kPMSError_AuthenticationFailed = 4;
        static public final short kPMSError_Command_HandlerNotFound = 5;
        static public final short kPMSError_Command_ParseError = 6;
        static public final short kPMSError_OtherError = 7;
        static public final short kPMSError_PeerNotAccept_MaxClient = 8;
        static public final short kPMSError_PeerNotAccept_FeatureExist = 9;
        static public final short kPMSError_Channel_Block = 10;
        static public final short kPMSError_PeerNotAccept_JoinerExist = 11;
        static public final short kPMSError_PeerNotAccept_NotCompatible = 12;
        static public final short kPMSError_SystemBusy = 13;
        static public final short kPMSError_FeatureLimitation = 14;
        static public final short kPMSError_PeerNotAccept_NotAllow= 15;
        
    }
    
    /**
     * Feature types are single-bit short flags from 0x01 to 0x2000, with kFeatureTypeNoneFlag as
     * 0, so several can be combined with |. Java widens short operands to int, so a combination
     * such as Desktop | Cam = 0x0003 needs a cast back to short; all fourteen bits together give
     * 0x3FFF, still a positive short. Test membership with (types & flag) != 0.
     */
    public class FeatureType {
        static public final short kFeatureTypeNoneFlag = 0x00;
        static public final short kFeatureTypeDesktopFlag = 0x01;
        static public final short kFeatureTypeCamFlag = 0x02;
        static public final short kFeatureTypePushDesktopFlag = 0x04;
        static public final short kFeatureTypePushCamFlag = 0x08;
        static public final short kFeatureTypeDTVFlag = 0x10;
        static public final short kFeatureTypeGrabberFlag = 0x20;
        static public final short kFeatureTypeImageCastFlag = 0x40;
        static public final short kFeatureTypeConferenceInfoFlag = 0x80;
        static public final short kFeatureTypeFileTransporterFlag = 0x100;
        static public final short kFeatureTypeOnlyRXFlag = 0x200;
        static public final short kFeatureTypePhotoSessionFlag = 0x400;
        static public final short kFeatureTypeDesktopCopyFlag = 0x800;
        static public final short kFeatureTypeAudioInputOutputFlag = 0x1000;
        static public final short kFeatureTypeRxMulticastSupportFlag = 0x2000;
        
        
    }
    /**
     * Requirement flags are grouped by hex digit: containers in the low bits (0x01, 0x02, 0x04),
     * video codec at 0x100, audio codecs at 0x1000 and 0x2000. For example, an ES container with
     * H264 and AAC is 0x01 | 0x100 | 0x2000 = 0x2101; the default 0x00 has no bits set.
     */
    public class FeatureRequirement
    {
        static public final short kFeatureRequireDefault    = 0x00;
        static public final short kFeatureRequireVideoContainerES    = 0x01;
        static public final short kFeatureRequireVideoContainerMPEGTS    = 0x02;
        static public final short kFeatureRequireVideoContainerMJPEG    = 0x04;
        static public final short kFeatureRequireVideoCodecH264     = 0x100;
        static public final short kFeatureRequireAudioCodecPCM    = 0x1000;
        static public final short kFeatureRequireAudioCodecAAC    = 0x2000;
    }
    /**
     * Option bits are ints rather than shorts because they reach bit 24.
     */
    public class FeatureOptions
    {
        static public final int kFeatureOptionHIDControl    = 0x01;
        static public final int kFeatureOptionAVSync    = 0x02;
        static public final int kFeatureOptionKeymapUnicode    = 0x04;
        static public final int kFeatureOption2AFrame1Packet    = 0x08;
        static public final int kFeatureOptionCommand    = 0x10;
        // Display mode and display view are 4-bit fields packed into the option word
        static public final int kFeatureOptionShiftDisplayMode    = 16;
        /**
         * 0xF << 16 = 0x000F0000 covers bits 16 to 19. Read the mode from an option word w as (w &
         * kFeatureOptionMaskDisplayMode) >> kFeatureOptionShiftDisplayMode; store a mode m in
         * 0..15 by clearing the mask and OR-ing in m << 16. For w = 0x00230401 the mode is 3.
         */
        static public final int kFeatureOptionMaskDisplayMode    = 0xF<<kFeatureOptionShiftDisplayMode;
        static public final int kFeatureOptionShiftDisplayView    = 20;
        /**
         * 0xF << 20 = 0x00F00000 covers bits 20 to 23. With w = 0x00230401, (w & mask) >> 20 gives
         * view 2, and the remaining 0x401 is kFeatureOptionHIDControl plus
         * kFeatureOptionHIDControl2. None of the single-bit options falls inside bits 16 to 23.
         */
        static public final int kFeatureOptionMaskDisplayView    = 0xF<<kFeatureOptionShiftDisplayView;
        static public final int kFeatureOptionData    = 0x20;
        static public final int kFeatureOptionEncoderMultiThread    = 0x80;
        static public final int kFeatureOptionHeadingVideo    = 0x100;
        static public final int kFeatureOptionAudio    = 0x200;
        static public final int kFeatureOptionHIDControl2    = 0x400;
        static public final int kFeatureOptionSelfConfigAVStream    = 0x800;
        static public final int kFeatureOptionRtspSpecialMode    = 0x1000;
        static public final int kFeatureOptionHIDControl3    = 0x2000;
        /**
         * A single bit, 0x4000, separate from the 4-bit display-mode field at bits 16 to 19.
         */
        static public final int kFeatureOptionDisplayMode    = 0x4000;
        /**
         * 1 << 24 = 0x01000000, the bit just above the display-view field, so it never collides
         * with a view value.
         */
        static public final int kFeatureOptionInitAudioSuspend = (1<<24);
    }
    /**
     * Stream events are distinct bits, so several can be reported in one int, e.g. kDataAvailable
     * | kSpaceAvailable = 0x6; kNone, 0, is the empty set.
     */
    public class DSEvent {
        static public final int kNone    = 0x0;
        static public final int kOpenComplete    = 0x1;
        static public final int kDataAvailable    = 0x2;
        static public final int kSpaceAvailable    = 0x4;
        static public final int kErrorOccurred    = 0x8;
        static public final int kEndEncountered    = 0x10;
    };    
    /**
     * Device types are consecutive values 0 through 4, not flags, so each value names exactly one
     * type.
     */
    public class HIDType {
        static public final int kTypeNone         = 0x0;
        static public final int kTypeMouse        = 0x1;
        static public final int kTypeKeyboard     = 0x2;
        static public final int kTypeRC           = 0x3;
        static public final int kTypeTouch        = 0x4;
        
        
    };
    /**
     * Actions are plain codes compared for equality, not flags: mouse 0x00 to 0x07, keyboard 0x08
     * and 0x09, RC 0x0A to 0x0C, special keys 0x0D and 0x0E, double click 0x0F, touch 0x10 to
     * 0x12.
     */
    public class HIDAction {
        static public final int kAMOUSE_MOVE                = 0x00;
        static public final int kAMOUSE_LEFT_BUTTON_DOWN    = 0x01;        
        static public final int kAMOUSE_LEFT_BUTTON_UP      = 0x02;        
        static public final int kAMOUSE_RIGHT_BUTTON_DOWN   = 0x03;        
        static public final int kAMOUSE_RIGHT_BUTTON_UP     = 0x04;        
        static public final int kAMOUSE_MIDDLE_BUTTON_DOWN  = 0x05;
        static public final int kAMOUSE_MIDDLE_BUTTON_UP    = 0x06;        
        static public final int kAMOUSE_WHEEL               = 0x07;
        static public final int kAKEYBOARD_KEYDOWN          = 0x08;
        static public final int kAKEYBOARD_KEYUP            = 0x09;
        static public final int kARC_PGUP                   = 0x0A;
        static public final int kARC_PGDN                   = 0x0B;
        static public final int kARC_SLIDESHOW              = 0x0C;
        static public final int kAKEYBOARD_SPECIAL_KEYDOWN  = 0x0D;
        static public final int kAKEYBOARD_SPECIAL_KEYUP    = 0x0E;
        static public final int kAMOUSE_DOUBLE_CLICK        = 0x0F;        
        static public final int kATOUCH_MOVE                = 0x10;
        static public final int kATOUCH_DOWN                = 0x11;       
        static public final int kATOUCH_UP                  = 0x12;           

        /**
         * Reverse-control modes and commands continue the same numbering from 0x13 to 0x1F without
         * gaps, so a range check from 0x13 to 0x1F selects exactly this group.
         */
        static public final int kTX_REVERSECTL_MODE_VIRTUAL_CONTROL       = 0x13;
        static public final int kTX_REVERSECTL_MODE_ANNOTATOR             = 0x14;       
        static public final int kTX_REVERSECTL_COMMAND_UNDO               = 0x15;       
        static public final int kTX_REVERSECTL_COMMAND_CLEAR              = 0x16;       
        static public final int kTX_REVERSECTL_COMMAND_DRAWING_COLOR_ASSIGN = 0x17;    
        static public final int kTX_REVERSECTL_COMMAND_COLLABSPOT_MODE    = 0x18;       
        static public final int kTX_REVERSECTL_COMMAND_AVANOTE_MODE       = 0x19;       
        static public final int kTX_REVERSECTL_COMMAND_EXIT               = 0x1A;       
        static public final int kTX_REVERSECTL_MODE_ZOOM                  = 0x1B;       
        static public final int kTX_REVERSECTL_COMMAND_MULTICAST_REMOTE_ERASER = 0x1C;   
        static public final int kTX_REVERSECTL_COMMAND_PEER_DEVICE_ID_HASH_ASSIGN=0x1D;  
        static public final int kTX_REVERSECTL_COMMAND_SET_ANNOTATOR_COLOR = 0x1E;        
        static public final int kTX_REVERSECTL_COMMAND_SET_MATRIX_ANNOTATOR = 0x1F;        
        

       
        /**
         * Enable and disable sit at 0xFE and 0xFF, well clear of the 0x00 to 0x1F action codes.
         */
        static public final int kACTION_ENABLE              = 0xFE;       
        static public final int kACTION_DISABLE             = 0xFF;       

        
        
    }
    /**
     * Stream modes are the shorts 0, 1 and 2, used as distinct values rather than flags.
     */
    public class StreamMode {
        static public final short kSM_Presentation          = 0x0;
        static public final short kSM_Video                 = 0x1;
        static public final short kSM_RTSP                  = 0x2;
    };
    /**
     * Render control is either 0 or 1.
     */
    public class VideoStreamRenderControlType {
        static public final int kVSRC_Normal                = 0x0;
        static public final int kVSRC_ByPass                = 0x1;
    };
    
    /**
     * Command IDs are bytes; all are below 0x80, so they stay positive as Java bytes, and 0x16 is
     * 22 decimal, leaving a gap after 0x02.
     */
    public class UVCCommandID {
        static public final byte kUVC_HDMI_IN_RES               = 0x00;
        static public final byte kUVC_HDMI_OUT_RES              = 0x01; 
        static public final byte kUVC_PAIRING                   = 0x02;
        static public final byte kUVC_SET_VOLUME_CONTROL        = 0x16;
    };
}
