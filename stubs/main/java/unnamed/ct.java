// SKELETON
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
    public void c(Bundle savedInstanceState) {}
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void k() {}
    public void l() {}
    public void o() {}
    public Activity b() { return getActivity(); }
    public Resources c() { return getResources(); }
    public String a(int resId) { return getString(resId); }
    public void a(Intent intent) {}
    public void a(Intent intent, int requestCode) {}
}
