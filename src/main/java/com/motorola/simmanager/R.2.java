package com.motorola.simmanager;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int feature_35420_usim_import_export_enable = 0x7f050000;
    }
    public static final class drawable {
        public static final int ic_btn_round_more_normal = 0x7f020000;
        public static final int ic_contact_list_picture = 0x7f020001;
        public static final int ic_dialog_alert = 0x7f020002;
        public static final int ic_dialog_info = 0x7f020003;
        public static final int ic_launcher_sim_toolkit = 0x7f020004;
    }
    public static final class id {
        public static final int abwidget = 0x7f080009;
        public static final int contact_data_relative_layout_item_list = 0x7f080001;
        public static final int contacts_list_spinner = 0x7f080008;
        public static final int groups_spinner_selector_text = 0x7f08000b;
        public static final int groups_spinner_text = 0x7f08000a;
        public static final int list_item_checkbox = 0x7f080000;
        public static final int list_item_contact_data = 0x7f080004;
        public static final int list_item_contact_data_email = 0x7f080006;
        public static final int list_item_contact_data_second_number = 0x7f080005;
        public static final int list_item_contact_image = 0x7f080002;
        public static final int list_item_contact_name = 0x7f080003;
        public static final int main_menu_option = 0x7f08000c;
        public static final int main_menu_option_text = 0x7f08000d;
        public static final int progress_bar = 0x7f08000f;
        public static final int progress_bar_button_cancel = 0x7f080011;
        public static final int progress_bar_button_ok = 0x7f080010;
        public static final int progress_bar_status_msg = 0x7f08000e;
        public static final int txtSearchField = 0x7f080007;
    }
    public static final class integer {
        public static final int feature_35420_email_count = 0x7f060001;
        public static final int feature_35420_phone_number_count = 0x7f060000;
    }
    public static final class layout {
        public static final int contact_list_item = 0x7f030000;
        public static final int contacts_list = 0x7f030001;
        public static final int groups_spinner_list_item = 0x7f030002;
        public static final int groups_spinner_selector = 0x7f030003;
        public static final int main_menu = 0x7f030004;
        public static final int main_menu_list_item = 0x7f030005;
        public static final int progress_bar_layout = 0x7f030006;
    }
    public static final class string {
        public static final int button_cancel = 0x7f070041;
        public static final int button_copy_from_sim = 0x7f070038;
        public static final int button_copy_to_sim = 0x7f070037;
        public static final int button_delete_from_sim = 0x7f070039;
        public static final int button_deselect_all = 0x7f070036;
        public static final int button_ok = 0x7f070040;
        public static final int button_select_all = 0x7f070035;
        public static final int exit_search = 0x7f07004b;
        public static final int groups_dialog_title = 0x7f07003b;
        public static final int main_menu_delete_from_sim_card = 0x7f070003;
        public static final int main_menu_delete_from_sim_card_text = 0x7f070006;
        public static final int main_menu_delete_from_sim_card_text_KDDI_overlay = 0x7f070050;
        public static final int main_menu_export_to_sim_card = 0x7f070002;
        public static final int main_menu_export_to_sim_card_text = 0x7f070005;
        public static final int main_menu_export_to_sim_card_text_KDDI_overlay = 0x7f07004f;
        public static final int main_menu_import_from_sim_card = 0x7f070001;
        public static final int main_menu_import_from_sim_card_KDDI_overlay = 0x7f07004d;
        public static final int main_menu_import_from_sim_card_text = 0x7f070004;
        public static final int main_menu_import_from_sim_card_text_KDDI_overlay = 0x7f07004e;
        public static final int main_menu_title = 0x7f070000;
        public static final int main_menu_title_KDDI_overlay = 0x7f07004c;
        public static final int text_delete_confirmation = 0x7f07002b;
        public static final int text_delete_confirmation_KDDI_overlay = 0x7f070061;
        public static final int text_examining_sim_card = 0x7f070034;
        public static final int text_examining_sim_card_KDDI_overlay = 0x7f070068;
        public static final int text_export_confirmation = 0x7f07001b;
        public static final int text_export_confirmation_KDDI_overlay = 0x7f070058;
        public static final int text_group_all_contacts = 0x7f070046;
        public static final int text_import_confirmation = 0x7f07000c;
        public static final int text_loading_groups = 0x7f070044;
        public static final int text_no_records_phone = 0x7f07003d;
        public static final int text_no_records_sim = 0x7f07003c;
        public static final int text_no_records_sim_KDDI_overlay = 0x7f070069;
        public static final int text_no_sim_card = 0x7f070045;
        public static final int text_no_sim_card_KDDI_overlay = 0x7f07006c;
        public static final int text_progress_delete = 0x7f07002c;
        public static final int text_progress_export = 0x7f07001c;
        public static final int text_progress_import = 0x7f07000d;
        public static final int text_reading_phb = 0x7f070043;
        public static final int text_reading_sim = 0x7f070042;
        public static final int text_reading_sim_KDDI_overlay = 0x7f07006b;
        public static final int text_reslut_export_already_exist = 0x7f070022;
        public static final int text_reslut_export_already_exist_KDDI_overlay = 0x7f07005d;
        public static final int text_result_delete_cancel = 0x7f07002d;
        public static final int text_result_delete_cancel_1 = 0x7f070031;
        public static final int text_result_delete_cancel_1_KDDI_overlay = 0x7f070065;
        public static final int text_result_delete_cancel_KDDI_overlay = 0x7f070062;
        public static final int text_result_delete_error_0 = 0x7f07002f;
        public static final int text_result_delete_error_1 = 0x7f070033;
        public static final int text_result_delete_error_1_KDDI_overlay = 0x7f070067;
        public static final int text_result_delete_error_x = 0x7f070030;
        public static final int text_result_delete_error_x_KDDI_overlay = 0x7f070064;
        public static final int text_result_delete_success = 0x7f07002e;
        public static final int text_result_delete_success_1 = 0x7f070032;
        public static final int text_result_delete_success_1_KDDI_overlay = 0x7f070066;
        public static final int text_result_delete_success_KDDI_overlay = 0x7f070063;
        public static final int text_result_export_cancel = 0x7f07001d;
        public static final int text_result_export_cancel_1 = 0x7f070023;
        public static final int text_result_export_cancel_1_KDDI_overlay = 0x7f07005e;
        public static final int text_result_export_cancel_KDDI_overlay = 0x7f070059;
        public static final int text_result_export_error_0 = 0x7f07001f;
        public static final int text_result_export_error_1 = 0x7f070025;
        public static final int text_result_export_error_1_KDDI_overlay = 0x7f070060;
        public static final int text_result_export_error_x = 0x7f070020;
        public static final int text_result_export_error_x_KDDI_overlay = 0x7f07005b;
        public static final int text_result_export_success = 0x7f07001e;
        public static final int text_result_export_success_1 = 0x7f070024;
        public static final int text_result_export_success_1_KDDI_overlay = 0x7f07005f;
        public static final int text_result_export_success_KDDI_overlay = 0x7f07005a;
        public static final int text_result_import_cancel = 0x7f07000e;
        public static final int text_result_import_cancel_1 = 0x7f070012;
        public static final int text_result_import_cancel_1_KDDI_overlay = 0x7f070054;
        public static final int text_result_import_cancel_KDDI_overlay = 0x7f070051;
        public static final int text_result_import_error_0 = 0x7f070010;
        public static final int text_result_import_error_1 = 0x7f070014;
        public static final int text_result_import_error_1_KDDI_overlay = 0x7f070056;
        public static final int text_result_import_error_x = 0x7f070011;
        public static final int text_result_import_error_x_KDDI_overlay = 0x7f070053;
        public static final int text_result_import_success = 0x7f07000f;
        public static final int text_result_import_success_1 = 0x7f070013;
        public static final int text_result_import_success_1_KDDI_overlay = 0x7f070055;
        public static final int text_result_import_success_KDDI_overlay = 0x7f070052;
        public static final int text_result_sim_full_error = 0x7f070021;
        public static final int text_result_sim_full_error_KDDI_overlay = 0x7f07005c;
        public static final int text_search_exit_search = 0x7f070049;
        public static final int text_search_no_contacts = 0x7f070047;
        public static final int text_search_text = 0x7f07004a;
        public static final int text_search_type_to_search = 0x7f070048;
        public static final int title_alert_phone = 0x7f07003f;
        public static final int title_alert_sim = 0x7f07003e;
        public static final int title_alert_sim_KDDI_overlay = 0x7f07006a;
        public static final int title_contacts = 0x7f07003a;
        public static final int title_delete_cancelled = 0x7f070027;
        public static final int title_delete_complete = 0x7f070028;
        public static final int title_delete_confirmation = 0x7f07002a;
        public static final int title_delete_error = 0x7f070029;
        public static final int title_deleting = 0x7f070026;
        public static final int title_export_cancelled = 0x7f070016;
        public static final int title_export_complete = 0x7f070017;
        public static final int title_export_confirmation = 0x7f07001a;
        public static final int title_export_error = 0x7f070018;
        public static final int title_exporting = 0x7f070015;
        public static final int title_import_cancelled = 0x7f070008;
        public static final int title_import_complete = 0x7f070009;
        public static final int title_import_confirmation = 0x7f07000b;
        public static final int title_import_error = 0x7f07000a;
        public static final int title_importing = 0x7f070007;
        public static final int title_sim_full = 0x7f070019;
        public static final int title_sim_full_KDDI_overlay = 0x7f070057;
    }
    public static final class style {
        public static final int BackgroundOnly = 0x7f040000;
    }
}
