/*
 * Gives each fragment one CompositeDisposable for subscriptions tied to its view, which
 * onDestroyView clears before the view goes. clear(), unlike dispose(), leaves the container
 * usable for the next view the fragment creates.
 */
package flipboard.activities;

import androidx.fragment.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;

/** The app's fragments: subscriptions made for the fragment's view end when the view goes. */
public abstract class BaseFragment extends Fragment {
    protected final CompositeDisposable viewSubscriptions = new CompositeDisposable();

    @Override
    public void onDestroyView() {
        viewSubscriptions.clear();
        super.onDestroyView();
    }
}
