package com.talnotia.screenawake;

public final class R {

    private R() {
    }

    public static final class array {
        public static int battery_guard_entries = 0x7f010000;
        public static int lite_profile_entries = 0x7f010001;
        public static int lite_rules_day_modes = 0x7f010002;
        public static int lite_rules_max_entries = 0x7f010003;
        public static int pause_entries = 0x7f010004;
        public static int theme_entries = 0x7f010005;
        public static int timer_entries = 0x7f010006;

        private array() {
        }
    }

    public static final class color {
        public static int accent = 0x7f020000;
        public static int background = 0x7f020001;
        public static int divider = 0x7f020002;
        public static int status_off = 0x7f020003;
        public static int status_on = 0x7f020004;
        public static int surface = 0x7f020005;
        public static int text_primary = 0x7f020006;
        public static int text_secondary = 0x7f020007;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_card = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
        public static int ic_notification = 0x7f030002;
        public static int ic_stop = 0x7f030003;
        public static int status_dot_off = 0x7f030004;
        public static int status_dot_on = 0x7f030005;

        private drawable() {
        }
    }

    public static final class id {
        public static int add_tile_button = 0x7f040000;
        public static int battery_spinner = 0x7f040001;
        public static int charging_switch = 0x7f040002;
        public static int data_diagnostics_root = 0x7f040003;
        public static int default_timer_spinner = 0x7f040004;
        public static int diagnostics_button = 0x7f040005;
        public static int diagnostics_copy_button = 0x7f040006;
        public static int diagnostics_refresh_button = 0x7f040007;
        public static int diagnostics_report = 0x7f040008;
        public static int duration_15 = 0x7f040009;
        public static int duration_30 = 0x7f04000a;
        public static int duration_60 = 0x7f04000b;
        public static int duration_current = 0x7f04000c;
        public static int duration_infinite = 0x7f04000d;
        public static int extended_analytics_switch = 0x7f04000e;
        public static int extended_features = 0x7f04000f;
        public static int lite_max_awake = 0x7f040010;
        public static int lite_profile_apply = 0x7f040011;
        public static int lite_profile_spinner = 0x7f040012;
        public static int lite_rules_button = 0x7f040013;
        public static int lite_rules_clear_history = 0x7f040014;
        public static int lite_rules_history = 0x7f040015;
        public static int lite_rules_pause = 0x7f040016;
        public static int lite_rules_reconcile = 0x7f040017;
        public static int lite_rules_resume = 0x7f040018;
        public static int lite_rules_root = 0x7f040019;
        public static int lite_rules_section = 0x7f04001a;
        public static int lite_rules_status = 0x7f04001b;
        public static int lite_rules_summary = 0x7f04001c;
        public static int lite_schedule_days = 0x7f04001d;
        public static int lite_schedule_end = 0x7f04001e;
        public static int lite_schedule_start = 0x7f04001f;
        public static int lite_schedule_switch = 0x7f040020;
        public static int notification_settings_button = 0x7f040021;
        public static int observability_send_button = 0x7f040022;
        public static int observability_status = 0x7f040023;
        public static int permission_center_button = 0x7f040024;
        public static int permission_center_root = 0x7f040025;
        public static int permission_mode_state = 0x7f040026;
        public static int permission_notification_button = 0x7f040027;
        public static int permission_notification_status = 0x7f040028;
        public static int permission_tile_button = 0x7f040029;
        public static int permission_tile_status = 0x7f04002a;
        public static int permission_write_button = 0x7f04002b;
        public static int permission_write_status = 0x7f04002c;
        public static int primary_button = 0x7f04002d;
        public static int profile_export_button = 0x7f04002e;
        public static int profile_import_button = 0x7f04002f;
        public static int quick_preset_current = 0x7f040030;
        public static int quick_preset_edit = 0x7f040031;
        public static int quick_preset_next = 0x7f040032;
        public static int quick_preset_save = 0x7f040033;
        public static int readiness_card = 0x7f040034;
        public static int readiness_summary = 0x7f040035;
        public static int root = 0x7f040036;
        public static int rules_button = 0x7f040037;
        public static int session_remaining = 0x7f040038;
        public static int settings_button = 0x7f040039;
        public static int settings_data_button = 0x7f04003a;
        public static int settings_root = 0x7f04003b;
        public static int settings_updates_button = 0x7f04003c;
        public static int statistics_button = 0x7f040055;
        public static int statistics_copy_button = 0x7f040056;
        public static int statistics_refresh_button = 0x7f040057;
        public static int statistics_report = 0x7f040058;
        public static int statistics_reset_button = 0x7f040059;
        public static int statistics_telemetry_switch = 0x7f04005a;
        public static int status_description = 0x7f04005b;
        public static int status_dot = 0x7f04005c;
        public static int status_title = 0x7f04005d;
        public static int support_button = 0x7f04005e;
        public static int theme_button = 0x7f04005f;
        public static int timer_accuracy = 0x7f040060;
        public static int timer_accuracy_button = 0x7f040061;
        public static int timer_current = 0x7f040062;
        public static int update_auto_check_switch = 0x7f040063;
        public static int update_auto_download_switch = 0x7f040064;
        public static int version_label = 0x7f040065;
        public static int widget_preset = 0x7f040066;
        public static int widget_preset_button = 0x7f040067;
        public static int widget_root = 0x7f040068;
        public static int widget_state = 0x7f040069;
        public static int widget_title = 0x7f04006a;
        public static int widget_toggle_button = 0x7f04006b;
        public static int write_settings_button = 0x7f04006c;
        public static int write_settings_help = 0x7f04006d;
        public static int write_settings_status = 0x7f04006e;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_data_diagnostics = 0x7f050000;
        public static int activity_diagnostics = 0x7f050001;
        public static int activity_main = 0x7f050002;
        public static int activity_permission_center = 0x7f050003;
        public static int activity_rules = 0x7f050004;
        public static int activity_settings = 0x7f050005;
        public static int activity_statistics = 0x7f050006;
        public static int widget_screen_awake = 0x7f050007;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int duration_hours = 0x7f070000;

        private plurals() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f080000;
        public static int automation_until_resume = 0x7f080001;
        public static int awake_reason = 0x7f080002;
        public static int battery_start_blocked = 0x7f080003;
        public static int diagnostics_active = 0x7f080004;
        public static int diagnostics_android = 0x7f080005;
        public static int diagnostics_app_version = 0x7f080006;
        public static int diagnostics_copied = 0x7f080007;
        public static int diagnostics_copy = 0x7f080008;
        public static int diagnostics_current_timeout = 0x7f080009;
        public static int diagnostics_device = 0x7f08000a;
        public static int diagnostics_last_boot = 0x7f08000b;
        public static int diagnostics_last_disabled = 0x7f08000c;
        public static int diagnostics_last_enabled = 0x7f08000d;
        public static int diagnostics_last_recovery = 0x7f08000e;
        public static int diagnostics_last_restore = 0x7f08000f;
        public static int diagnostics_never = 0x7f080010;
        public static int diagnostics_never_timeout = 0x7f080011;
        public static int diagnostics_no = 0x7f080012;
        public static int diagnostics_notification_permission = 0x7f080013;
        public static int diagnostics_open = 0x7f080014;
        public static int diagnostics_refresh = 0x7f080015;
        public static int diagnostics_requested = 0x7f080016;
        public static int diagnostics_result_already_active = 0x7f080017;
        public static int diagnostics_result_disabled = 0x7f080018;
        public static int diagnostics_result_enabled = 0x7f080019;
        public static int diagnostics_result_inactive_clean = 0x7f08001a;
        public static int diagnostics_result_nothing_to_restore = 0x7f08001b;
        public static int diagnostics_result_permission_missing = 0x7f08001c;
        public static int diagnostics_result_reapplied = 0x7f08001d;
        public static int diagnostics_result_restore_failed = 0x7f08001e;
        public static int diagnostics_result_restored = 0x7f08001f;
        public static int diagnostics_result_write_failed = 0x7f080020;
        public static int diagnostics_saved_timeout = 0x7f080021;
        public static int diagnostics_subtitle = 0x7f080022;
        public static int diagnostics_target_actual = 0x7f080023;
        public static int diagnostics_title = 0x7f080024;
        public static int diagnostics_transition = 0x7f080025;
        public static int diagnostics_unit_milliseconds = 0x7f080026;
        public static int diagnostics_unit_minutes = 0x7f080027;
        public static int diagnostics_unit_seconds = 0x7f080028;
        public static int diagnostics_unknown = 0x7f080029;
        public static int diagnostics_write_permission = 0x7f08002a;
        public static int diagnostics_yes = 0x7f08002b;
        public static int duration_checked = 0x7f08002c;
        public static int duration_choose = 0x7f08002d;
        public static int duration_infinite = 0x7f08002e;
        public static int duration_minutes = 0x7f08002f;
        public static int duration_selected = 0x7f080030;
        public static int home_subtitle = 0x7f080031;
        public static int lite_profile_apply = 0x7f080032;
        public static int lite_profile_charging = 0x7f080033;
        public static int lite_profile_monitoring = 0x7f080034;
        public static int lite_profile_night = 0x7f080035;
        public static int lite_profile_reading = 0x7f080036;
        public static int lite_profiles_help = 0x7f080037;
        public static int lite_profiles_title = 0x7f080038;
        public static int lite_rules_charging_help = 0x7f080039;
        public static int lite_rules_charging_title = 0x7f08003a;
        public static int lite_rules_clear_history = 0x7f08003b;
        public static int lite_rules_end_value = 0x7f08003c;
        public static int lite_rules_explanation = 0x7f08003d;
        public static int lite_rules_history_charging = 0x7f08003e;
        public static int lite_rules_history_empty = 0x7f08003f;
        public static int lite_rules_history_max = 0x7f080040;
        public static int lite_rules_history_pause = 0x7f080041;
        public static int lite_rules_history_profile = 0x7f080042;
        public static int lite_rules_history_resume = 0x7f080043;
        public static int lite_rules_history_schedule = 0x7f080044;
        public static int lite_rules_history_start = 0x7f080045;
        public static int lite_rules_history_stop = 0x7f080046;
        public static int lite_rules_history_title = 0x7f080047;
        public static int lite_rules_max_help = 0x7f080048;
        public static int lite_rules_max_title = 0x7f080049;
        public static int lite_rules_override_help = 0x7f08004a;
        public static int lite_rules_override_title = 0x7f08004b;
        public static int lite_rules_pause = 0x7f08004c;
        public static int lite_rules_reconcile = 0x7f08004d;
        public static int lite_rules_resume = 0x7f08004e;
        public static int lite_rules_schedule_enabled = 0x7f08004f;
        public static int lite_rules_schedule_help = 0x7f080050;
        public static int lite_rules_start_value = 0x7f080051;
        public static int lite_rules_status_format = 0x7f080052;
        public static int lite_rules_summary = 0x7f080053;
        public static int lite_rules_summary_charging_off = 0x7f080054;
        public static int lite_rules_summary_charging_on = 0x7f080055;
        public static int lite_rules_summary_max = 0x7f080056;
        public static int lite_rules_summary_max_off = 0x7f080057;
        public static int lite_rules_summary_paused = 0x7f080058;
        public static int lite_rules_summary_schedule = 0x7f080059;
        public static int lite_rules_summary_schedule_off = 0x7f08005a;
        public static int lite_rules_title = 0x7f08005b;
        public static int lite_rules_window_active = 0x7f08005c;
        public static int lite_rules_window_inactive = 0x7f08005d;
        public static int mode_state_needs_notifications = 0x7f08005e;
        public static int mode_state_needs_write = 0x7f08005f;
        public static int mode_state_on_charging = 0x7f080060;
        public static int mode_state_on_infinite = 0x7f080061;
        public static int mode_state_on_timer = 0x7f080062;
        public static int mode_state_ready = 0x7f080063;
        public static int mode_state_recovery = 0x7f080064;
        public static int next_duration = 0x7f080065;
        public static int notification_channel_description = 0x7f080066;
        public static int notification_channel_name = 0x7f080067;
        public static int notification_extend = 0x7f080068;
        public static int notification_infinite = 0x7f080069;
        public static int notification_permission_required = 0x7f08006a;
        public static int notification_settings = 0x7f08006b;
        public static int notification_stop = 0x7f08006c;
        public static int notification_text = 0x7f08006d;
        public static int notification_text_charging = 0x7f08006e;
        public static int notification_text_until = 0x7f08006f;
        public static int notification_title = 0x7f080070;
        public static int obs_allowed = 0x7f080071;
        public static int obs_essential_explanation = 0x7f080072;
        public static int obs_extended_explanation = 0x7f080073;
        public static int obs_extended_toggle = 0x7f080074;
        public static int obs_never = 0x7f080075;
        public static int obs_open = 0x7f080076;
        public static int obs_paused = 0x7f080077;
        public static int obs_send_pending = 0x7f080078;
        public static int obs_status_value = 0x7f080079;
        public static int obs_title = 0x7f08007a;
        public static int other_edition_active = 0x7f08007b;
        public static int other_edition_conflict = 0x7f08007c;
        public static int other_edition_holding = 0x7f08007d;
        public static int permission_allowed = 0x7f08007e;
        public static int permission_center_open = 0x7f08007f;
        public static int permission_center_title = 0x7f080080;
        public static int permission_grant_notifications = 0x7f080081;
        public static int permission_grant_write = 0x7f080082;
        public static int permission_not_allowed = 0x7f080083;
        public static int permission_notifications_title = 0x7f080084;
        public static int permission_open_settings = 0x7f080085;
        public static int permission_privacy_note = 0x7f080086;
        public static int permission_short_missing = 0x7f080087;
        public static int permission_short_not_added = 0x7f080088;
        public static int permission_short_ok = 0x7f080089;
        public static int permission_short_unknown = 0x7f08008a;
        public static int permission_state_value = 0x7f08008b;
        public static int permission_tile_added = 0x7f08008c;
        public static int permission_tile_manage = 0x7f08008d;
        public static int permission_tile_not_added = 0x7f08008e;
        public static int permission_tile_title = 0x7f08008f;
        public static int permission_tile_unknown = 0x7f080090;
        public static int permission_write_explanation = 0x7f080091;
        public static int permission_write_title = 0x7f080092;
        public static int profile_apply_confirm = 0x7f080093;
        public static int profile_export = 0x7f080094;
        public static int profile_exported = 0x7f080095;
        public static int profile_import = 0x7f080096;
        public static int profile_invalid = 0x7f080097;
        public static int profile_off = 0x7f080098;
        public static int profile_on = 0x7f080099;
        public static int profile_preview = 0x7f08009a;
        public static int profile_preview_extra = 0x7f08009b;
        public static int quick_15 = 0x7f08009c;
        public static int quick_30 = 0x7f08009d;
        public static int quick_60 = 0x7f08009e;
        public static int readiness_summary = 0x7f08009f;
        public static int reason_battery = 0x7f0800a0;
        public static int reason_charging = 0x7f0800a1;
        public static int reason_connected = 0x7f0800a2;
        public static int reason_disabled = 0x7f0800a3;
        public static int reason_disconnected = 0x7f0800a4;
        public static int reason_enabled = 0x7f0800a5;
        public static int reason_end_time = 0x7f0800a6;
        public static int reason_external = 0x7f0800a7;
        public static int reason_handoff = 0x7f0800a8;
        public static int reason_hour = 0x7f0800a9;
        public static int reason_import = 0x7f0800aa;
        public static int reason_manual = 0x7f0800ab;
        public static int reason_max = 0x7f0800ac;
        public static int reason_notification = 0x7f0800ad;
        public static int reason_other = 0x7f0800ae;
        public static int reason_preset = 0x7f0800af;
        public static int reason_rules_screen = 0x7f0800b0;
        public static int reason_schedule = 0x7f0800b1;
        public static int reason_start_time = 0x7f0800b2;
        public static int reason_tile = 0x7f0800b3;
        public static int reason_timer = 0x7f0800b4;
        public static int reason_until_resume = 0x7f0800b5;
        public static int reason_widget = 0x7f0800b6;
        public static int reason_window = 0x7f0800b7;
        public static int reason_window_end = 0x7f0800b8;
        public static int reason_window_start = 0x7f0800b9;
        public static int remaining_minutes = 0x7f0800ba;
        public static int screen_title = 0x7f0800bb;
        public static int settings_battery_explanation = 0x7f0800bc;
        public static int settings_battery_guard = 0x7f0800bd;
        public static int settings_charging = 0x7f0800be;
        public static int settings_charging_explanation = 0x7f0800bf;
        public static int settings_custom_timer_invalid = 0x7f0800c0;
        public static int settings_custom_timer_message = 0x7f0800c1;
        public static int settings_custom_timer_save = 0x7f0800c2;
        public static int settings_custom_timer_title = 0x7f0800c3;
        public static int settings_default_timer = 0x7f0800c4;
        public static int settings_lite_rules_open = 0x7f0800c5;
        public static int settings_lite_rules_summary_placeholder = 0x7f0800c6;
        public static int settings_lite_rules_title = 0x7f0800c7;
        public static int settings_open = 0x7f0800c8;
        public static int settings_quick_preset_current = 0x7f0800c9;
        public static int settings_quick_presets_explanation = 0x7f0800ca;
        public static int settings_quick_presets_hint = 0x7f0800cb;
        public static int settings_quick_presets_invalid = 0x7f0800cc;
        public static int settings_quick_presets_next = 0x7f0800cd;
        public static int settings_quick_presets_save = 0x7f0800ce;
        public static int settings_quick_presets_saved = 0x7f0800cf;
        public static int settings_quick_presets_title = 0x7f0800d0;
        public static int settings_timer_current_always = 0x7f0800d1;
        public static int settings_timer_current_minutes = 0x7f0800d2;
        public static int settings_title = 0x7f0800d3;
        public static int settings_update_auto_check = 0x7f0800d4;
        public static int settings_update_auto_download = 0x7f0800d5;
        public static int settings_update_automation_help = 0x7f0800d6;
        public static int settings_update_automation_title = 0x7f0800d7;
        public static int statistics_average_session = 0x7f0800d8;
        public static int statistics_boot_reliability = 0x7f0800d9;
        public static int statistics_completed_sessions = 0x7f0800da;
        public static int statistics_control_app = 0x7f0800db;
        public static int statistics_control_notification = 0x7f0800dc;
        public static int statistics_control_tile = 0x7f0800dd;
        public static int statistics_control_value = 0x7f0800de;
        public static int statistics_copied = 0x7f0800df;
        public static int statistics_copy = 0x7f0800e0;
        public static int statistics_current_session = 0x7f0800e1;
        public static int statistics_disable_reliability = 0x7f0800e2;
        public static int statistics_disabled = 0x7f0800e3;
        public static int statistics_enable_reliability = 0x7f0800e4;
        public static int statistics_enabled = 0x7f0800e5;
        public static int statistics_last_open = 0x7f0800e6;
        public static int statistics_last_session = 0x7f0800e7;
        public static int statistics_last_upload = 0x7f0800e8;
        public static int statistics_longest_session = 0x7f0800e9;
        public static int statistics_month = 0x7f0800ea;
        public static int statistics_never = 0x7f0800eb;
        public static int statistics_none = 0x7f0800ec;
        public static int statistics_open = 0x7f0800ed;
        public static int statistics_period_value = 0x7f0800ee;
        public static int statistics_ratio = 0x7f0800ef;
        public static int statistics_refresh = 0x7f0800f0;
        public static int statistics_reset = 0x7f0800f1;
        public static int statistics_reset_confirm = 0x7f0800f2;
        public static int statistics_reset_done = 0x7f0800f3;
        public static int statistics_reset_message = 0x7f0800f4;
        public static int statistics_reset_title = 0x7f0800f5;
        public static int statistics_restore_reliability = 0x7f0800f6;
        public static int statistics_sessions = 0x7f0800f7;
        public static int statistics_subtitle = 0x7f0800f8;
        public static int statistics_telemetry_explanation = 0x7f0800f9;
        public static int statistics_telemetry_opt_in = 0x7f0800fa;
        public static int statistics_telemetry_status = 0x7f0800fb;
        public static int statistics_title = 0x7f0800fc;
        public static int statistics_today = 0x7f0800fd;
        public static int statistics_total_time = 0x7f0800fe;
        public static int statistics_unit_days = 0x7f0800ff;
        public static int statistics_unit_hours = 0x7f080100;
        public static int statistics_unit_minutes = 0x7f080101;
        public static int statistics_unit_seconds = 0x7f080102;
        public static int statistics_upload_queue = 0x7f080103;
        public static int statistics_week = 0x7f080104;
        public static int statistics_zero_time = 0x7f080105;
        public static int status_description_charging = 0x7f080106;
        public static int status_description_notifications = 0x7f080107;
        public static int status_description_off = 0x7f080108;
        public static int status_description_on = 0x7f080109;
        public static int status_description_permission = 0x7f08010a;
        public static int status_description_recovery = 0x7f08010b;
        public static int status_description_until = 0x7f08010c;
        public static int status_off = 0x7f08010d;
        public static int support_copied = 0x7f08010e;
        public static int support_copy = 0x7f08010f;
        public static int support_entry = 0x7f080110;
        public static int support_open = 0x7f080111;
        public static int support_open_failed = 0x7f080112;
        public static int support_privacy = 0x7f080113;
        public static int support_screen = 0x7f080114;
        public static int theme_choose = 0x7f080115;
        public static int theme_current = 0x7f080116;
        public static int tile_active = 0x7f080117;
        public static int tile_add = 0x7f080118;
        public static int tile_added = 0x7f080119;
        public static int tile_charging = 0x7f08011a;
        public static int tile_inactive = 0x7f08011b;
        public static int tile_label = 0x7f08011c;
        public static int tile_not_added = 0x7f08011d;
        public static int tile_permission = 0x7f08011e;
        public static int tile_ready_preset = 0x7f08011f;
        public static int tile_recovery = 0x7f080120;
        public static int tile_until = 0x7f080121;
        public static int timeout_owner_unknown = 0x7f080122;
        public static int timer_accuracy_settings = 0x7f080123;
        public static int timer_inexact = 0x7f080124;
        public static int timer_precise = 0x7f080125;
        public static int transfer_here = 0x7f080126;
        public static int turn_off = 0x7f080127;
        public static int turn_on = 0x7f080128;
        public static int updates_install = 0x7f080173;
        public static int updates_confirmation = 0x7f080174;
        public static int updates_title = 0x7f080175;
        public static int version_label = 0x7f080176;
        public static int widget_next_preset = 0x7f080177;
        public static int widget_preset_value = 0x7f080178;
        public static int widget_until = 0x7f080179;
        public static int write_settings_manual_steps = 0x7f08017a;
        public static int write_settings_open_system = 0x7f08017b;
        public static int write_settings_permission_required = 0x7f08017c;
        public static int write_settings_status_allowed = 0x7f08017d;
        public static int write_settings_status_denied = 0x7f08017e;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ScreenAwake = 0x7f090000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0a0000;
        public static int screen_awake_widget_info = 0x7f0a0001;

        private xml() {
        }
    }
}
