package ralleren.bsd.backseat.interfaces;

/**
 * Told when the soft keyboard is shown or hidden.
 */
public interface OnKeyboardVisibilityListener {

    void onVisibilityChanged(boolean visible);
}
