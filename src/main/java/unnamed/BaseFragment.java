package unnamed;

import android.app.Fragment;

/**
 * SdCardFragment's base: the platform Fragment gives every member it uses.
 */
public class BaseFragment extends Fragment {
}
