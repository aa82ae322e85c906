/*
 * Maps drawable names to fixed int ids, held as public static final fields of a final class with
 * no methods, so callers only read constants. Most fields get their value in their own
 * declaration, which makes them compile-time constants that javac copies into every class that
 * reads them, so changing one of those values means rebuilding those callers too. Five fields are
 * declared without a value and are set once in the static initializer at the end. They are not
 * constant expressions, so each read goes through the field and first triggers class
 * initialization. Values rise with the alphabetical order of the names but skip some numbers.
 */
package app.res;

/** Drawable resource ids. */
public final class DrawableIds {
  /**
   * Lowest id in the class. From here, the 86 abc_ fields run without a gap, one higher each,
   * ending at abc_vector_test with 2131230812, which is 85 above this value.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;
  
  public static final int abc_action_bar_item_background_material = 2131230728;
  
  public static final int abc_btn_borderless_material = 2131230729;
  
  public static final int abc_btn_check_material = 2131230730;
  
  public static final int abc_btn_check_material_anim = 2131230731;
  
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230732;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 2131230733;
  
  public static final int abc_btn_colored_material = 2131230734;
  
  public static final int abc_btn_default_mtrl_shape = 2131230735;
  
  public static final int abc_btn_radio_material = 2131230736;
  
  public static final int abc_btn_radio_material_anim = 2131230737;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230738;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230739;
  
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230740;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230741;
  
  public static final int abc_cab_background_internal_bg = 2131230742;
  
  public static final int abc_cab_background_top_material = 2131230743;
  
  public static final int abc_cab_background_top_mtrl_alpha = 2131230744;
  
  public static final int abc_control_background_material = 2131230745;
  
  public static final int abc_dialog_material_background = 2131230746;
  
  public static final int abc_edit_text_material = 2131230747;
  
  public static final int abc_ic_ab_back_material = 2131230748;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;
  
  public static final int abc_ic_clear_material = 2131230750;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;
  
  public static final int abc_ic_go_search_api_material = 2131230752;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;
  
  public static final int abc_ic_menu_overflow_material = 2131230755;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;
  
  public static final int abc_ic_search_api_material = 2131230759;
  
  public static final int abc_ic_star_black_16dp = 2131230760;
  
  public static final int abc_ic_star_black_36dp = 2131230761;
  
  public static final int abc_ic_star_black_48dp = 2131230762;
  
  public static final int abc_ic_star_half_black_16dp = 2131230763;
  
  public static final int abc_ic_star_half_black_36dp = 2131230764;
  
  public static final int abc_ic_star_half_black_48dp = 2131230765;
  
  public static final int abc_ic_voice_search_api_material = 2131230766;
  
  public static final int abc_item_background_holo_dark = 2131230767;
  
  public static final int abc_item_background_holo_light = 2131230768;
  
  public static final int abc_list_divider_material = 2131230769;
  
  public static final int abc_list_divider_mtrl_alpha = 2131230770;
  
  public static final int abc_list_focused_holo = 2131230771;
  
  public static final int abc_list_longpressed_holo = 2131230772;
  
  public static final int abc_list_pressed_holo_dark = 2131230773;
  
  public static final int abc_list_pressed_holo_light = 2131230774;
  
  public static final int abc_list_selector_background_transition_holo_dark = 2131230775;
  
  public static final int abc_list_selector_background_transition_holo_light = 2131230776;
  
  public static final int abc_list_selector_disabled_holo_dark = 2131230777;
  
  public static final int abc_list_selector_disabled_holo_light = 2131230778;
  
  public static final int abc_list_selector_holo_dark = 2131230779;
  
  public static final int abc_list_selector_holo_light = 2131230780;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230781;
  
  public static final int abc_popup_background_mtrl_mult = 2131230782;
  
  public static final int abc_ratingbar_indicator_material = 2131230783;
  
  public static final int abc_ratingbar_material = 2131230784;
  
  public static final int abc_ratingbar_small_material = 2131230785;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230786;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230787;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230788;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 2131230789;
  
  public static final int abc_scrubber_track_mtrl_alpha = 2131230790;
  
  public static final int abc_seekbar_thumb_material = 2131230791;
  
  public static final int abc_seekbar_tick_mark_material = 2131230792;
  
  public static final int abc_seekbar_track_material = 2131230793;
  
  public static final int abc_spinner_mtrl_am_alpha = 2131230794;
  
  public static final int abc_spinner_textfield_background_material = 2131230795;
  
  public static final int abc_switch_thumb_material = 2131230796;
  
  public static final int abc_switch_track_mtrl_alpha = 2131230797;
  
  public static final int abc_tab_indicator_material = 2131230798;
  
  public static final int abc_tab_indicator_mtrl_alpha = 2131230799;
  
  public static final int abc_text_cursor_material = 2131230800;
  
  public static final int abc_text_select_handle_left_mtrl_dark = 2131230801;
  
  public static final int abc_text_select_handle_left_mtrl_light = 2131230802;
  
  public static final int abc_text_select_handle_middle_mtrl_dark = 2131230803;
  
  public static final int abc_text_select_handle_middle_mtrl_light = 2131230804;
  
  public static final int abc_text_select_handle_right_mtrl_dark = 2131230805;
  
  public static final int abc_text_select_handle_right_mtrl_light = 2131230806;
  
  public static final int abc_textfield_activated_mtrl_alpha = 2131230807;
  
  public static final int abc_textfield_default_mtrl_alpha = 2131230808;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230809;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 2131230810;
  
  public static final int abc_textfield_search_material = 2131230811;
  
  public static final int abc_vector_test = 2131230812;
  
  /**
   * Numbering jumps from 2131230812 to 2131230815 here, so ids are not contiguous across the
   * class. Code must not derive an id by adding an offset to a neighbouring field.
   */
  public static final int avd_hide_password = 2131230815;
  
  public static final int avd_show_password = 2131230816;
  
  /**
   * Another jump, from 2131230816 to 2131230820. The checkbox and radio entries then run
   * contiguously to 2131230827.
   */
  public static final int btn_checkbox_checked_mtrl = 2131230820;
  
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230821;
  
  public static final int btn_checkbox_unchecked_mtrl = 2131230822;
  
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230823;
  
  public static final int btn_radio_off_mtrl = 2131230824;
  
  public static final int btn_radio_off_to_on_mtrl_animation = 2131230825;
  
  public static final int btn_radio_on_mtrl = 2131230826;
  
  public static final int btn_radio_on_to_off_mtrl_animation = 2131230827;
  
  /**
   * Jumps from 2131230827 to 2131230871.
   */
  public static final int design_bottom_navigation_item_background = 2131230871;
  
  public static final int design_fab_background = 2131230872;
  
  public static final int design_ic_visibility = 2131230873;
  
  public static final int design_ic_visibility_off = 2131230874;
  
  /**
   * Has no initializer, so it is a blank final that the static block must assign exactly once, or
   * the class does not compile. The value it gets there, 2131230875, sits between
   * design_ic_visibility_off at 2131230874 and design_snackbar_background at 2131230876, so the
   * ascending order holds. Because it is not a constant expression, it cannot serve as a switch
   * case label, unlike its neighbours.
   */
  public static final int design_password_eye;
  
  public static final int design_snackbar_background = 2131230876;
  
  /**
   * Jumps from 2131230876 to 2131230948.
   */
  public static final int ic_mtrl_checked_circle = 2131230948;
  
  public static final int ic_mtrl_chip_checked_black = 2131230949;
  
  public static final int ic_mtrl_chip_checked_circle = 2131230950;
  
  public static final int ic_mtrl_chip_close_circle = 2131230951;
  
  /**
   * Jumps from 2131230951 to 2131230992. The run then continues one by one through the mtrl_
   * entries.
   */
  public static final int material_ic_calendar_black_24dp = 2131230992;
  
  public static final int material_ic_clear_black_24dp = 2131230993;
  
  public static final int material_ic_edit_black_24dp = 2131230994;
  
  public static final int material_ic_keyboard_arrow_left_black_24dp = 2131230995;
  
  public static final int material_ic_keyboard_arrow_right_black_24dp = 2131230996;
  
  public static final int material_ic_menu_arrow_down_black_24dp = 2131230997;
  
  public static final int material_ic_menu_arrow_up_black_24dp = 2131230998;
  
  public static final int mtrl_dialog_background = 2131230999;
  
  /**
   * Uses the same blank-final pattern. The static block gives it 2131231000 and the next field
   * 2131231001, filling the run between mtrl_dialog_background at 2131230999 and
   * mtrl_ic_arrow_drop_up at 2131231002.
   */
  public static final int mtrl_dropdown_arrow;
  
  public static final int mtrl_ic_arrow_drop_down;
  
  public static final int mtrl_ic_arrow_drop_up = 2131231002;
  
  /**
   * Assigned 2131231003 in the static block, between 2131231002 and mtrl_ic_error at 2131231004.
   */
  public static final int mtrl_ic_cancel;
  
  public static final int mtrl_ic_error = 2131231004;
  
  public static final int mtrl_popupmenu_background = 2131231005;
  
  public static final int mtrl_popupmenu_background_dark = 2131231006;
  
  public static final int mtrl_tabs_default_indicator = 2131231007;
  
  /**
   * Assigned 2131231009 in the static block. Around it the numbering skips: the field before holds
   * 2131231007 and the field after holds 2131231011.
   */
  public static final int navigation_empty_icon;
  
  public static final int notification_action_background = 2131231011;
  
  public static final int notification_bg = 2131231012;
  
  public static final int notification_bg_low = 2131231013;
  
  public static final int notification_bg_low_normal = 2131231014;
  
  public static final int notification_bg_low_pressed = 2131231015;
  
  public static final int notification_bg_normal = 2131231016;
  
  public static final int notification_bg_normal_pressed = 2131231017;
  
  public static final int notification_icon_background = 2131231018;
  
  public static final int notification_template_icon_bg = 2131231019;
  
  public static final int notification_template_icon_low_bg = 2131231020;
  
  public static final int notification_tile_bg = 2131231021;
  
  public static final int notify_panel_notification_icon_bg = 2131231022;
  
  /**
   * Jumps from 2131231022 to 2131231084.
   */
  public static final int test_custom_background = 2131231084;
  
  public static final int tooltip_frame_dark = 2131231085;
  
  /**
   * Highest id in the class.
   */
  public static final int tooltip_frame_light = 2131231086;
  
  static {
    // Runs once, when the class is initialized, before any read of these five fields can complete.
    // The order of the assignments does not matter because none reads another. Dropping any
    // assignment fails compilation, since a blank final must be definitely assigned here.
    design_password_eye = 2131230875;
    mtrl_dropdown_arrow = 2131231000;
    mtrl_ic_arrow_drop_down = 2131231001;
    mtrl_ic_cancel = 2131231003;
    navigation_empty_icon = 2131231009;
  }
}
