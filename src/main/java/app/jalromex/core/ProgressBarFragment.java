/*
 * Fragment base that shows or hides a child view with id bar_layout, finding it lazily in the
 * fragment's root view and caching it. The post variants switch to the UI thread through the host
 * activity and do nothing when the fragment is detached. showBar and hideBar act immediately and
 * touch the view directly. onCreateView applies the session language's layout direction to the
 * container.
 */
package app.jalromex.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.jalromex.R;

/**
 * Base fragment that can show or hide its progress bar layout.
 */
public class ProgressBarFragment extends Fragment {

    /**
     * Cached once found; stays null until the fragment has a view that contains bar_layout.
     */
    public View barLayout;

    public void postHideBar() {
        // Without an activity there is no UI thread to post to, so the request is dropped.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(this::hideBar);
    }

    public final void hideBar() {
        // The lookup is retried on every call while the cache is null, so a call made before the
        // view exists changes nothing.
        if (getActivity() != null && barLayout == null && getView() != null) {
            barLayout = getView().findViewById(R.id.bar_layout);
        }

        if (barLayout != null) {
            // INVISIBLE keeps the bar's space, so surrounding views do not move.
            barLayout.setVisibility(View.INVISIBLE);
        }
    }

    public final void showBar() {
        if (getActivity() != null && barLayout == null && getView() != null) {
            barLayout = getView().findViewById(R.id.bar_layout);
        }

        if (barLayout != null) {
            barLayout.setVisibility(View.VISIBLE);
        }
    }

    public void postShowBar() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(this::showBar);
    }

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // In the usual lifecycle onAttach runs before the view is created, so getView() is
        // normally null here and the lookup is left to showBar and hideBar.
        if (getActivity() != null && barLayout == null && getView() != null) {
            barLayout = getView().findViewById(R.id.bar_layout);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (container != null) {
            // The direction is set on the parent container, not on the view this method returns.
            container.setLayoutDirection(SessionConfig.language.layoutDirection());
        }

        // The base Fragment returns a view only when a layout id was passed to its constructor.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
