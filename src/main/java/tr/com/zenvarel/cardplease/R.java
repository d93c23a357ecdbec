package tr.com.zenvarel.cardplease;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    public static int black=0x7f060022;

    public static int purple_200=0x7f060058;

    public static int purple_500=0x7f060059;

    public static int purple_700=0x7f06005a;

    public static int teal_200=0x7f060067;

    public static int teal_700=0x7f060068;

    public static int white=0x7f06006d;

    private color() {}
  }

  public static final class drawable {
    public static int ic_brand_mark_dark=0x7f08006e;

    public static int ic_brand_mark_light=0x7f08006f;

    public static int ic_launcher_background=0x7f080076;

    public static int ic_launcher_foreground=0x7f080077;

    public static int ic_launcher_monochrome=0x7f080078;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0d0000;

    public static int ic_launcher_round=0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int action_cancel=0x7f0f001b;

    public static int action_close=0x7f0f001c;

    public static int action_confirm=0x7f0f001d;

    public static int action_refresh=0x7f0f001e;

    public static int action_retry=0x7f0f001f;

    public static int app_name=0x7f0f0025;

    public static int auth_change_email=0x7f0f0026;

    public static int auth_code_label=0x7f0f0027;

    public static int auth_code_sent_hint=0x7f0f0028;

    public static int auth_continue_google=0x7f0f0029;

    public static int auth_delete_account=0x7f0f002a;

    public static int auth_delete_account_body=0x7f0f002b;

    public static int auth_delete_account_title=0x7f0f002c;

    public static int auth_display_name_label=0x7f0f002d;

    public static int auth_email_label=0x7f0f002e;

    public static int auth_google_not_configured=0x7f0f002f;

    public static int auth_or_email=0x7f0f0030;

    public static int auth_paste_code=0x7f0f0031;

    public static int auth_send_code=0x7f0f0032;

    public static int auth_sending_code=0x7f0f0033;

    public static int auth_sign_out=0x7f0f0034;

    public static int auth_subtitle=0x7f0f0035;

    public static int auth_title=0x7f0f0036;

    public static int auth_verify_sign_in=0x7f0f0037;

    public static int auth_verifying=0x7f0f0038;

    public static int cards_activate_cta=0x7f0f0040;

    public static int cards_activation_code_label=0x7f0f0041;

    public static int cards_add_company=0x7f0f0042;

    public static int cards_add_company_body=0x7f0f0043;

    public static int cards_add_company_title=0x7f0f0044;

    public static int cards_add_custom=0x7f0f0045;

    public static int cards_add_field=0x7f0f0046;

    public static int cards_add_personal=0x7f0f0047;

    public static int cards_add_photo=0x7f0f0048;

    public static int cards_address_field=0x7f0f0049;

    public static int cards_catalog_section=0x7f0f004a;

    public static int cards_change_photo=0x7f0f004b;

    public static int cards_company_activated_toast=0x7f0f004c;

    public static int cards_company_awaiting_badge=0x7f0f004d;

    public static int cards_company_awaiting_toast=0x7f0f004e;

    public static int cards_company_deactivated_badge=0x7f0f004f;

    public static int cards_company_field=0x7f0f0050;

    public static int cards_company_locked_note=0x7f0f0051;

    public static int cards_create=0x7f0f0052;

    public static int cards_crop_hint=0x7f0f0053;

    public static int cards_crop_load_error=0x7f0f0054;

    public static int cards_crop_reset=0x7f0f0055;

    public static int cards_crop_rotate=0x7f0f0056;

    public static int cards_crop_title=0x7f0f0057;

    public static int cards_crop_uploading=0x7f0f0058;

    public static int cards_crop_use=0x7f0f0059;

    public static int cards_custom_label=0x7f0f005a;

    public static int cards_custom_note_option=0x7f0f005b;

    public static int cards_custom_section=0x7f0f005c;

    public static int cards_custom_value=0x7f0f005d;

    public static int cards_date_hint=0x7f0f005e;

    public static int cards_delete=0x7f0f005f;

    public static int cards_delete_confirm=0x7f0f0060;

    public static int cards_edit=0x7f0f0061;

    public static int cards_email_field=0x7f0f0062;

    public static int cards_email_offer=0x7f0f0063;

    public static int cards_email_offer_hint=0x7f0f0064;

    public static int cards_email_offer_send=0x7f0f0065;

    public static int cards_email_offer_sent=0x7f0f0066;

    public static int cards_email_offer_title=0x7f0f0067;

    public static int cards_empty_body=0x7f0f0068;

    public static int cards_empty_title=0x7f0f0069;

    public static int cards_export_qr=0x7f0f006a;

    public static int cards_field_picker_empty=0x7f0f006b;

    public static int cards_field_picker_search=0x7f0f006c;

    public static int cards_field_picker_title=0x7f0f006d;

    public static int cards_full_name_field=0x7f0f006e;

    public static int cards_holders_count=0x7f0f006f;

    public static int cards_job_title_field=0x7f0f0070;

    public static int cards_label_field=0x7f0f0071;

    public static int cards_language_field=0x7f0f0072;

    public static int cards_link_hint=0x7f0f0073;

    public static int cards_location_change=0x7f0f0074;

    public static int cards_location_confirm=0x7f0f0075;

    public static int cards_location_field=0x7f0f0076;

    public static int cards_location_label_hint=0x7f0f0077;

    public static int cards_location_open_maps=0x7f0f0078;

    public static int cards_location_permission_denied=0x7f0f0079;

    public static int cards_location_pick=0x7f0f007a;

    public static int cards_location_picker_hint=0x7f0f007b;

    public static int cards_location_picker_title=0x7f0f007c;

    public static int cards_location_use_current=0x7f0f007d;

    public static int cards_notified_toast=0x7f0f007e;

    public static int cards_notified_zero_toast=0x7f0f007f;

    public static int cards_notify_holders=0x7f0f0080;

    public static int cards_phone_field=0x7f0f0081;

    public static int cards_photo_gallery=0x7f0f0082;

    public static int cards_photo_source_title=0x7f0f0083;

    public static int cards_photo_take=0x7f0f0084;

    public static int cards_publish_body=0x7f0f0085;

    public static int cards_publish_notify=0x7f0f0086;

    public static int cards_publish_silent=0x7f0f0087;

    public static int cards_publish_title=0x7f0f0088;

    public static int cards_remove_deactivated=0x7f0f0089;

    public static int cards_remove_deactivated_confirm=0x7f0f008a;

    public static int cards_remove_field=0x7f0f008b;

    public static int cards_remove_photo=0x7f0f008c;

    public static int cards_rotate_code=0x7f0f008d;

    public static int cards_save=0x7f0f008e;

    public static int cards_scan_qr=0x7f0f008f;

    public static int cards_share_link=0x7f0f0090;

    public static int cards_show_qr=0x7f0f0091;

    public static int cards_title=0x7f0f0092;

    public static int cards_unnotified_changes=0x7f0f0093;

    public static int cards_verified_badge=0x7f0f0094;

    public static int cards_version_badge=0x7f0f0095;

    public static int cards_website_field=0x7f0f0096;

    public static int company_verified_badge_tap_hint=0x7f0f00ab;

    public static int company_verified_dialog_body=0x7f0f00ac;

    public static int company_verified_dialog_by=0x7f0f00ad;

    public static int company_verified_dialog_domain=0x7f0f00ae;

    public static int company_verified_dialog_title=0x7f0f00af;

    public static int contacts_accept_update=0x7f0f00b1;

    public static int contacts_badge_removed_warning=0x7f0f00b2;

    public static int contacts_decline_update=0x7f0f00b3;

    public static int contacts_detail_action_call=0x7f0f00b4;

    public static int contacts_detail_action_email=0x7f0f00b5;

    public static int contacts_detail_action_map=0x7f0f00b6;

    public static int contacts_detail_action_sync=0x7f0f00b7;

    public static int contacts_detail_action_web=0x7f0f00b8;

    public static int contacts_detail_add_note=0x7f0f00b9;

    public static int contacts_detail_back=0x7f0f00ba;

    public static int contacts_detail_copied=0x7f0f00bb;

    public static int contacts_detail_copy=0x7f0f00bc;

    public static int contacts_detail_delete_note=0x7f0f00bd;

    public static int contacts_detail_edit_note=0x7f0f00be;

    public static int contacts_detail_has_note=0x7f0f00bf;

    public static int contacts_detail_meta_events=0x7f0f00c0;

    public static int contacts_detail_meta_member_since=0x7f0f00c1;

    public static int contacts_detail_meta_shared=0x7f0f00c2;

    public static int contacts_detail_meta_sync=0x7f0f00c3;

    public static int contacts_detail_meta_sync_no=0x7f0f00c4;

    public static int contacts_detail_meta_sync_yes=0x7f0f00c5;

    public static int contacts_detail_meta_type=0x7f0f00c6;

    public static int contacts_detail_meta_type_company=0x7f0f00c7;

    public static int contacts_detail_meta_type_personal=0x7f0f00c8;

    public static int contacts_detail_meta_updated=0x7f0f00c9;

    public static int contacts_detail_meta_version=0x7f0f00ca;

    public static int contacts_detail_notes_placeholder=0x7f0f00cb;

    public static int contacts_detail_notes_private_hint=0x7f0f00cc;

    public static int contacts_detail_notes_save=0x7f0f00cd;

    public static int contacts_detail_notes_saved=0x7f0f00ce;

    public static int contacts_detail_notes_saving=0x7f0f00cf;

    public static int contacts_detail_reminder_1week=0x7f0f00d0;

    public static int contacts_detail_reminder_3days=0x7f0f00d1;

    public static int contacts_detail_reminder_clear=0x7f0f00d2;

    public static int contacts_detail_reminder_cleared=0x7f0f00d3;

    public static int contacts_detail_reminder_custom=0x7f0f00d4;

    public static int contacts_detail_reminder_label=0x7f0f00d5;

    public static int contacts_detail_reminder_none=0x7f0f00d6;

    public static int contacts_detail_reminder_saved=0x7f0f00d7;

    public static int contacts_detail_reminder_set=0x7f0f00d8;

    public static int contacts_detail_reminder_sheet_hint=0x7f0f00d9;

    public static int contacts_detail_reminder_sheet_title=0x7f0f00da;

    public static int contacts_detail_reminder_tomorrow=0x7f0f00db;

    public static int contacts_detail_section_activity=0x7f0f00dc;

    public static int contacts_detail_section_contact=0x7f0f00dd;

    public static int contacts_detail_section_more=0x7f0f00de;

    public static int contacts_detail_section_notes=0x7f0f00df;

    public static int contacts_detail_set_reminder=0x7f0f00e0;

    public static int contacts_empty_body=0x7f0f00e1;

    public static int contacts_empty_title=0x7f0f00e2;

    public static int contacts_filter_all=0x7f0f00e3;

    public static int contacts_phone_sync_banner=0x7f0f00e4;

    public static int contacts_phone_sync_disabled=0x7f0f00e5;

    public static int contacts_phone_sync_enable=0x7f0f00e6;

    public static int contacts_phone_sync_enabled=0x7f0f00e7;

    public static int contacts_phone_sync_permission_body=0x7f0f00e8;

    public static int contacts_phone_sync_permission_title=0x7f0f00e9;

    public static int contacts_phone_sync_title=0x7f0f00ea;

    public static int contacts_revoke=0x7f0f00eb;

    public static int contacts_revoke_confirm=0x7f0f00ec;

    public static int contacts_search_clear=0x7f0f00ed;

    public static int contacts_search_empty_body=0x7f0f00ee;

    public static int contacts_search_empty_title=0x7f0f00ef;

    public static int contacts_search_placeholder=0x7f0f00f0;

    public static int contacts_sync_compact_enable=0x7f0f00f1;

    public static int contacts_sync_compact_on=0x7f0f00f2;

    public static int contacts_sync_now=0x7f0f00f3;

    public static int contacts_synced_badge=0x7f0f00f4;

    public static int contacts_title=0x7f0f00f5;

    public static int contacts_update_available=0x7f0f00f6;

    public static int contacts_update_banner_title=0x7f0f00f7;

    public static int contacts_update_diff_added=0x7f0f00f8;

    public static int contacts_update_diff_empty=0x7f0f00f9;

    public static int contacts_update_diff_photo_added=0x7f0f00fa;

    public static int contacts_update_diff_photo_removed=0x7f0f00fb;

    public static int contacts_update_diff_photo_updated=0x7f0f00fc;

    public static int contacts_update_diff_removed=0x7f0f00fd;

    public static int error_generic=0x7f0f0102;

    public static int field_name_address=0x7f0f0104;

    public static int field_name_company=0x7f0f0105;

    public static int field_name_custom=0x7f0f0106;

    public static int field_name_email=0x7f0f0107;

    public static int field_name_full_name=0x7f0f0108;

    public static int field_name_job_title=0x7f0f0109;

    public static int field_name_location=0x7f0f010a;

    public static int field_name_phone=0x7f0f010b;

    public static int field_name_photo=0x7f0f010c;

    public static int field_name_social=0x7f0f010d;

    public static int field_name_website=0x7f0f010e;

    public static int gcm_defaultSenderId=0x7f0f0116;

    public static int google_api_key=0x7f0f011a;

    public static int google_app_id=0x7f0f011b;

    public static int google_crash_reporting_api_key=0x7f0f011c;

    public static int google_storage_bucket=0x7f0f011d;

    public static int loading=0x7f0f0120;

    public static int nav_cards=0x7f0f0164;

    public static int nav_contacts=0x7f0f0165;

    public static int nav_live=0x7f0f0166;

    public static int nav_profile=0x7f0f0167;

    public static int nav_requests=0x7f0f0168;

    public static int nearby_empty=0x7f0f016a;

    public static int nearby_in_range=0x7f0f016b;

    public static int nearby_location_note=0x7f0f016c;

    public static int nearby_location_scan=0x7f0f016d;

    public static int nearby_location_section=0x7f0f016e;

    public static int nearby_request_sent=0x7f0f016f;

    public static int preview_accept_offer=0x7f0f0171;

    public static int preview_anonymous_note=0x7f0f0172;

    public static int preview_offer_accepted=0x7f0f0173;

    public static int preview_request_card=0x7f0f0174;

    public static int preview_request_sent=0x7f0f0175;

    public static int preview_title=0x7f0f0176;

    public static int profile_language_en=0x7f0f0177;

    public static int profile_language_label=0x7f0f0178;

    public static int profile_language_system=0x7f0f0179;

    public static int profile_language_tr=0x7f0f017a;

    public static int profile_plan_label=0x7f0f017b;

    public static int profile_server_label=0x7f0f017c;

    public static int profile_setup_add_photo=0x7f0f017d;

    public static int profile_setup_continue=0x7f0f017e;

    public static int profile_setup_name_placeholder=0x7f0f017f;

    public static int profile_setup_photo_hint=0x7f0f0180;

    public static int profile_setup_photo_source_title=0x7f0f0181;

    public static int profile_setup_saving=0x7f0f0182;

    public static int profile_setup_subtitle=0x7f0f0183;

    public static int profile_setup_title=0x7f0f0184;

    public static int profile_setup_wrong_account=0x7f0f0185;

    public static int profile_title=0x7f0f0186;

    public static int profile_verified_identities=0x7f0f0187;

    public static int project_id=0x7f0f0188;

    public static int push_channel_alerts_desc=0x7f0f0189;

    public static int push_channel_alerts_name=0x7f0f018a;

    public static int push_channel_silent_desc=0x7f0f018b;

    public static int push_channel_silent_name=0x7f0f018c;

    public static int push_company_badge_removed_body=0x7f0f018d;

    public static int push_company_badge_removed_title=0x7f0f018e;

    public static int push_company_card_confirmed_body=0x7f0f018f;

    public static int push_company_card_confirmed_title=0x7f0f0190;

    public static int push_company_card_deactivated_body=0x7f0f0191;

    public static int push_company_card_deactivated_title=0x7f0f0192;

    public static int push_company_card_updated_body=0x7f0f0193;

    public static int push_company_card_updated_title=0x7f0f0194;

    public static int push_contact_reminder_body=0x7f0f0195;

    public static int push_contact_reminder_title=0x7f0f0196;

    public static int push_contact_updated_body_multi=0x7f0f0197;

    public static int push_contact_updated_body_one=0x7f0f0198;

    public static int push_contact_updated_title=0x7f0f0199;

    public static int push_generic_body=0x7f0f019a;

    public static int push_grant_revoked_body=0x7f0f019b;

    public static int push_grant_revoked_title=0x7f0f019c;

    public static int push_request_approved_body=0x7f0f019d;

    public static int push_request_approved_title=0x7f0f019e;

    public static int push_request_received_body_multi=0x7f0f019f;

    public static int push_request_received_body_one=0x7f0f01a0;

    public static int push_request_received_title=0x7f0f01a1;

    public static int push_session_summary_body=0x7f0f01a2;

    public static int push_session_summary_title=0x7f0f01a3;

    public static int qr_permission_allow=0x7f0f01a4;

    public static int qr_permission_body=0x7f0f01a5;

    public static int qr_permission_title=0x7f0f01a6;

    public static int qr_scan_lookup=0x7f0f01a7;

    public static int qr_scan_manual_hint=0x7f0f01a8;

    public static int qr_scan_title=0x7f0f01a9;

    public static int requests_approve_all=0x7f0f01ac;

    public static int requests_approve_all_body=0x7f0f01ad;

    public static int requests_approve_all_title=0x7f0f01ae;

    public static int requests_approve_send=0x7f0f01af;

    public static int requests_approve_send_and_request=0x7f0f01b0;

    public static int requests_block=0x7f0f01b1;

    public static int requests_blocked_toast=0x7f0f01b2;

    public static int requests_decline=0x7f0f01b3;

    public static int requests_empty_incoming=0x7f0f01b4;

    public static int requests_empty_outgoing=0x7f0f01b5;

    public static int requests_more_actions=0x7f0f01b6;

    public static int requests_reciprocal_badge=0x7f0f01b7;

    public static int requests_report=0x7f0f01b8;

    public static int requests_reported_toast=0x7f0f01b9;

    public static int requests_select_card_title=0x7f0f01ba;

    public static int requests_self_declared_label=0x7f0f01bb;

    public static int requests_status_accepted_by_receiver=0x7f0f01bc;

    public static int requests_status_approved=0x7f0f01bd;

    public static int requests_status_declined=0x7f0f01be;

    public static int requests_status_pending=0x7f0f01bf;

    public static int requests_tab_incoming=0x7f0f01c0;

    public static int requests_tab_outgoing=0x7f0f01c1;

    public static int requests_title=0x7f0f01c2;

    public static int requests_verified_label=0x7f0f01c3;

    public static int requests_via_channel=0x7f0f01c4;

    public static int sessions_active_badge=0x7f0f01c7;

    public static int sessions_approved_empty=0x7f0f01c8;

    public static int sessions_approved_people=0x7f0f01c9;

    public static int sessions_card_picker=0x7f0f01ca;

    public static int sessions_channel_location=0x7f0f01cb;

    public static int sessions_channel_qr=0x7f0f01cc;

    public static int sessions_channels_label=0x7f0f01cd;

    public static int sessions_duration_label=0x7f0f01ce;

    public static int sessions_empty_body=0x7f0f01cf;

    public static int sessions_empty_title=0x7f0f01d0;

    public static int sessions_ended_badge=0x7f0f01d1;

    public static int sessions_event_name_hint=0x7f0f01d2;

    public static int sessions_event_name_label=0x7f0f01d3;

    public static int sessions_expired_badge=0x7f0f01d4;

    public static int sessions_location_needed=0x7f0f01d5;

    public static int sessions_location_pro_hint=0x7f0f01d6;

    public static int sessions_no_cards_hint=0x7f0f01d7;

    public static int sessions_radius_label=0x7f0f01d8;

    public static int sessions_show_qr=0x7f0f01d9;

    public static int sessions_start_button=0x7f0f01da;

    public static int sessions_start_cta=0x7f0f01db;

    public static int sessions_stat_approvals=0x7f0f01dc;

    public static int sessions_stat_exchanges=0x7f0f01dd;

    public static int sessions_stat_received_back=0x7f0f01de;

    public static int sessions_stat_requests=0x7f0f01df;

    public static int sessions_stat_views=0x7f0f01e0;

    public static int sessions_stats_title=0x7f0f01e1;

    public static int sessions_stop_button=0x7f0f01e2;

    public static int sessions_tab_broadcast=0x7f0f01e3;

    public static int sessions_tab_nearby=0x7f0f01e4;

    public static int sessions_title=0x7f0f01e5;

    public static int sessions_view_stats=0x7f0f01e6;

    public static int trust_address_book_promise=0x7f0f01f1;

    public static int trust_owner_approves=0x7f0f01f2;

    private string() {}
  }

  public static final class style {
    public static int Theme_CardPlease=0x7f10010e;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f120000;

    public static int data_extraction_rules=0x7f120001;

    public static int file_paths=0x7f120002;

    public static int network_security_config=0x7f120003;

    private xml() {}
  }
}
