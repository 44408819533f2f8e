package wei.mark.standout.constants;

/**
 * Stand-in for StandOut's window flags (library not served), returned by StandOutWindow.getFlags.
 * FLAG_BODY_MOVE_ENABLE is accepted, but the stand-in's windows are not dragged.
 */
public class StandOutFlags {
	public static final int FLAG_BODY_MOVE_ENABLE = 1;
	public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 2;
}
