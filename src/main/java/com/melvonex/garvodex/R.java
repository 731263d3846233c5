package com.melvonex.garvodex;

public final class R {

	private R() {
	}

	public static final class bool {
		public static int dashboard_buttons_side_by_side = 2130968579;
		private bool() {
		}
	}

	public static final class color {
		public static int page_bg = 2131034715;

		public static int edit_hint = 2131034231;

		public static int dialog_translucent_gray = 2131034225;

		public static int dialog_content_txt = 2131034224;

		public static int dialog_body_txt = 2131034223;

		public static int empty_state_txt = 2131034233;

		public static int list_item_pressed_bg = 2131034242;

		public static int btn_stroke_pressed = 2131034158;

		public static int edit_bg = 2131034230;

		public static int notification_body_txt = 2131034712;
		public static int notification_title_txt = 2131034714;

		public static int dashboard_btn_bg = 2131034181;
		public static int dashboard_btn_txt = 2131034184;
		public static int dashboard_btn_stroke = 2131034183;

		public static int icon_globe = 2131034241;
		public static int icon_foreground = 2131034240;

		public static int mode_btn_bg = 2131034658;
		public static int mode_btn_icon = 2131034659;

		public static int address_field_stroke = 2131034140;

		public static int dashboard_btn_pressed_bg = 2131034182;

		public static int splash_bg = 2131034731;

		public static int back_icon = 2131034147;

		public static int edit_txt = 2131034232;

		public static int address_field_hint = 2131034139;

		public static int garvodex_blue = 2131034143;

		public static int garvodex_gray = 2131034144;

		public static int garvodex_navy = 2131034145;

		public static int garvodex_orange = 2131034146;

		public static int ctrl_bar_icon_color = 2131034179;

		public static int ctrl_bar_icon_normal = 2131034180;

		private color() {
		}
	}

	public static final class dimen {
		public static int title_bar_height = 2131100248;
		public static int login_btn_height = 2131099819;
		public static int btn_height = 2131099728;

		public static int dashboard_btn_height = 2131099744;
		public static int dashboard_btn_corner_radius = 2131099742;

		public static int icon_notification_height = 2131099811;

		public static int btn_width = 2131099729;
		public static int login_dialog_width = 2131099820;
		public static int dialog_width = 2131099796;

		public static int dashboard_btn_drawable_padding = 2131099743;
		public static int margin_small = 2131099982;
		public static int margin_normal = 2131099981;
		public static int margin_large = 2131099980;
		public static int margin_xlarge = 2131099983;
		public static int padding_small = 2131100233;
		public static int padding_normal = 2131100232;

		// --- Text sizes ---
		public static int txt_small = 2131100260;
		public static int txt_normal = 2131100259;
		public static int txt_large = 2131100258;
		public static int txt_dialog_content = 2131100257;

		// --- Corner radius ---
		public static int corner_radius = 2131099741;
		public static int dialog_corner_radius = 2131099795;

		// --- Edit field ---
		public static int edTxt_height = 2131099799;
		public static int edit_txt_padding_horizontal = 2131099800;

		public static int outlined_btn_stroke_width = 2131100231;
		public static int stroke_width = 2131100234;

		public static int login_ip_gap_label = 2131099823;
		public static int login_ip_gap_field = 2131099822;
		public static int login_ip_gap_edge = 2131099821;

		public static int list_item_inset_horizontal = 2131099817;
		public static int list_item_inset_vertical = 2131099818;
		public static int list_item_corner_radius = 2131099816;

		public static int listView_sectionLine_width = 2131099815;

		private dimen() {
		}
	}

	public static final class drawable {
		public static int exit_btn = 2131165317;
		public static int network_disconnected = 2131165395;
		public static int btn_qr_code = 2131165284;
		public static int ic_cast_volume_off = 2131165332;
		public static int baseline_arrow_back_ios_new_24 = 2131165279;
		public static int not_found_device = 2131165396;
		public static int ip = 2131165365;
		public static int syncast = 2131165415;
		public static int setting = 2131165413;
		public static int ic_stop = 2131165363;
		public static int rx_list_normal_icon = 2131165412;
		public static int ic_logo_white = 2131165344;
		public static int ic_exit_pressed = 2131165337;
		public static int ic_play = 2131165357;
		public static int ic_play_disable = 2131165358;
		public static int ic_findip_normal = 2131165338;
		public static int ic_settings_normal = 2131165361;
		public static int ic_settings_pressed = 2131165362;
		public static int rx_list_favorite_icon = 2131165411;
		public static int ic_ground_1 = 2131165340;
		public static int ic_findip_pressed = 2131165339;
		public static int ic_ground_2 = 2131165341;
		public static int ic_exit = 2131165336;
		public static int avanote = 2131165276;
		public static int close = 2131165289;
		public static int play_btn = 2131165410;
		public static int ic_play_pressed = 2131165359;
		public static int ic_notification_large = 2131165356;
		public static int ic_rx_remote_desktop_start = 2131165360;
		public static int ic_launcher = 2131165343;
		public static int ic_cast_volume = 2131165331;
		public static int ic_mouse_control = 2131165350;
		public static int ic_mouse_cursor = 2131165351;
		public static int ic_collabspot = 2131165335;
		public static int status_ready = 2131165414;
		public static int unit_icon = 2131165420;
		public static int ic_mirror_play = 2131165348;
		public static int ic_annotator = 2131165320;
		public static int ic_annotator_chevron = 2131165321;
		public static int ic_annotator_clear = 2131165322;
		public static int ic_annotator_eraser = 2131165323;
		public static int ic_annotator_undo = 2131165324;
		public static int ic_stop_disable = 2131165364;
		public static int collabspot = 2131165290;
		public static int collabspot_save = 2131165291;
		public static int dev_not_found = 2131165316;
		public static int ic_mirror_play_start = 2131165349;
		public static int unit_disconnect = 2131165419;
		public static int ic_collab_collapse = 2131165334;

		private drawable() {
		}
	}

	public static final class id {
		public static int device_ip = 2131230887;
		public static int icon_iv = 2131230953;
		public static int button_exit = 2131230829;
		public static int button_start_record = 2131230830;
		public static int device_name = 2131230888;
		public static int view_notification_layout = 2131231218;
		private id() {
		}
	}

	public static final class integer {
		public static int loginCode_maxLength = 2131296267;
		public static int ip_maxLength = 2131296266;
		private integer() {
		}
	}

	public static final class layout {
		public static int view_notification = 2131427445;

		private layout() {
		}
	}

	public static final class string {
		public static int User_denied_screen_sharing_permission = 2131558400;
		public static int app_name = 2131558431;
		public static int apply = 2131558433;
		public static int back = 2131558434;
		public static int cancel = 2131558444;
		public static int clear_annotations_message = 2131558449;
		public static int connect = 2131558471;
		public static int delete = 2131558474;
		public static int device_list_title = 2131558475;
		public static int device_not_found_hint = 2131558476;
		public static int enter_IP_Address = 2131558478;
		public static int enter_the_login_code = 2131558479;
		public static int help_not_found_item_1 = 2131558484;
		public static int help_not_found_item_2 = 2131558485;
		public static int help_not_found_item_3 = 2131558486;
		public static int help_not_found_item_4 = 2131558487;
		public static int help_not_found_title = 2131558488;
		public static int invalid_ip_address = 2131558493;
		public static int kpmserrormessage_authenticationfailed_warning = 2131558495;
		public static int kpmserrormessage_command_handlernotfound_warning = 2131558496;
		public static int kpmserrormessage_command_parseerror_warning = 2131558497;
		public static int kpmserrormessage_default_warning = 2131558498;
		public static int kpmserrormessage_featurenotsupport_warning = 2131558499;
		public static int kpmserrormessage_other_error_warning = 2131558500;
		public static int kpmserrormessage_peernotaccept_joinerexist_warning = 2131558501;
		public static int kpmserrormessage_peernotaccept_maxclient_warning = 2131558502;
		public static int kpmserrormessage_peernotaccept_notallow_warning = 2131558503;
		public static int kpmserrormessage_peernotaccept_notcompatible_warning = 2131558504;
		public static int kpmserrormessage_peernotaccept_warning = 2131558505;
		public static int kpmserrormessage_peerunreachable_warning = 2131558506;
		public static int mirror_btn = 2131558618;
		public static int mirror_starting = 2131558619;
		public static int mirror_stopping = 2131558620;
		public static int mirror_transition_busy = 2131558621;
		public static int mirror_transition_timeout = 2131558622;
		public static int network_disconnected_hint = 2131558660;
		public static int ok = 2131558662;
		public static int oncollab_not_found = 2131558663;
		public static int over_top_permission = 2131558664;
		public static int permission_qr_camera_denied = 2131558665;
		public static int please_enter_the_IP = 2131558670;
		public static int please_enter_the_login_code = 2131558671;
		public static int qr_code_login = 2131558672;
		public static int qr_scan_hint = 2131558673;
		public static int qr_scan_not_login_code = 2131558674;
		public static int qr_scan_result = 2131558675;
		public static int remote_control_go_to_settings = 2131558678;
		public static int remote_control_guide_text = 2131558679;
		public static int remote_control_needed_text = 2131558680;
		public static int remote_control_needed_title = 2131558681;
		public static int remote_control_service_description = 2131558682;
		public static int remote_control_service_label = 2131558683;
		public static int remote_control_setting_title = 2131558684;
		public static int remote_control_status_on = 2131558685;
		public static int remote_control_turn_on = 2131558686;
		public static int remote_desktop_btn = 2131558687;
		public static int remote_desktop_start_failed = 2131558688;
		public static int rx_status_projecting = 2131558689;
		public static int rx_status_ready = 2131558690;
		public static int search_ip = 2131558691;
		public static int setting_applied = 2131558694;
		public static int setting_device_ip_title = 2131558695;
		public static int setting_dialog_title = 2131558696;
		public static int setting_tx_device_name_title = 2131558697;
		public static int setting_version_title = 2131558698;
		public static int start_streaming = 2131558700;
		public static int start_streaming_failed = 2131558701;
		public static int stop_streaming = 2131558706;
		public static int stop_streaming_failed = 2131558707;
		public static int warning = 2131558713;

		private string() {
		}
	}

	public static final class style {
		public static int AppTheme = 2131623944;

		public static int Theme_GarvoDex = 2131624413;
		public static int Theme_Sample = 2131624516;
		public static int Theme_Base = 2131624436;

		private style() {
		}
	}

	public static final class xml {
		public static int remote_control_service = 2131755010;
		public static int functions = 2131755008;
		private xml() {
		}
	}
}
