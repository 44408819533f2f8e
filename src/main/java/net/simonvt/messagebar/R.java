package net.simonvt.messagebar;

/**
 * Wrapper class for the resources.
 */
public final class R {

  /**
   * Wrapper class for the attributes.
   */
  public static final class attr {
    public static final int messageBarButtonStyle = 0x7f010006;
    public static final int messageBarContainerStyle = 0x7f010007;
    public static final int messageBarTextStyle = 0x7f010008;
  }

  /**
   * Wrapper class for the layout resources.
   */
  public static final class layout {
    public static final int mb__messagebar = 0x7f03002f;
  }

  /**
   * Wrapper class for simple defined resources.
   */
  public static final class id {
    public static final int mbButton = 0x7f0f000a;
    public static final int mbContainer = 0x7f0f000b;
    public static final int mbMessage = 0x7f0f000c;
    public static final int parentContainer = 0x7f0f0017;
  }

  /**
   * Wrapper class for the drawables.
   */
  public static final class drawable {
    public static final int card_black = 0x7f020060;
    public static final int card_white = 0x7f020061;
    public static final int ic_messagebar_undo = 0x7f0200a7;
    public static final int mb__item_background_holo_dark = 0x7f0200d2;
    public static final int mb__list_focused_holo = 0x7f0200d3;
    public static final int mb__list_longpressed_holo = 0x7f0200d4;
    public static final int mb__list_pressed_holo_dark = 0x7f0200d5;
    public static final int mb__list_selector_background_transition_holo_dark = 0x7f0200d6;
    public static final int mb__list_selector_disabled_holo_dark = 0x7f0200d7;
    public static final int mb__messagebar_background = 0x7f0200d8;
    public static final int mb__messagebar_divider = 0x7f0200d9;
    public static final int root_background_holo = 0x7f0200ee;
    public static final int tw_action_item_background_pressed_holo_light = 0x7f0201f0;
  }

  /**
   * Wrapper class for the dimensions.
   */
  public static final class dimen {
    public static final int layout_margin = 0x7f09001d;
    public static final int text_size = 0x7f090027;
  }

  /**
   * Wrapper class for the styles.
   */
  public static final class style {
    public static final int MessageBar = 0x7f0a0012;
    public static final int MessageBar_Button = 0x7f0a00ed;
    public static final int MessageBar_Container = 0x7f0a0013;
    public static final int MessageBar_Message = 0x7f0a00ee;
  }
}
