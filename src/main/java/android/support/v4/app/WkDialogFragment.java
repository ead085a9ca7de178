package android.support.v4.app;

/**
 * The app's dialog fragment base (own class in the support package); the ad dialogs extend it.
 */
public class WkDialogFragment extends DialogFragment {
}
