// Stands in for the support library's Fragment under the obfuscated names AudioListFragment calls,
// built on android.app.Fragment: each lifecycle callback calls its obfuscated hook.
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ct extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        k();
    }

    @Override
    public void onPause() {
        super.onPause();
        l();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        o();
    }

    /** onCreate */
    public void c(Bundle savedInstanceState) {
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onResume */
    public void k() {
    }

    /** onPause */
    public void l() {
    }

    /** onDestroyView */
    public void o() {
    }

    /** getActivity */
    public final Activity b() {
        return getActivity();
    }

    /** getResources */
    public final Resources c() {
        return getResources();
    }

    /** getString */
    public final String a(int resId) {
        return getString(resId);
    }

    /** startActivity */
    public final void a(Intent intent) {
        startActivity(intent);
    }

    /** startActivityForResult */
    public final void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
