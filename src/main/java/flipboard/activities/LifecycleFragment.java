package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

/**
 * Preference fragment that sends each lifecycle callback to lifecycleSubject.
 */
public class LifecycleFragment extends PreferenceFragment {
    private final i.b.i0.a<f.m.a.d.b> lifecycleSubject = i.b.i0.a.r();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Events for entering a state are sent after the super call and events for leaving one
        // before it. Listeners therefore see a state only while the fragment is actually in it.
        lifecycleSubject.b(f.m.a.d.b.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.b(f.m.a.d.b.CREATE);
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.b(f.m.a.d.b.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.b(f.m.a.d.b.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.b(f.m.a.d.b.DETACH);
        super.onDetach();
    }

    @Override
    public void onPause() {
        lifecycleSubject.b(f.m.a.d.b.PAUSE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.b(f.m.a.d.b.RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.b(f.m.a.d.b.START);
    }

    @Override
    public void onStop() {
        lifecycleSubject.b(f.m.a.d.b.STOP);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.b(f.m.a.d.b.CREATE_VIEW);
    }
}
