/*
 * Hosts the TV landscape organizer screen. It passes the launching intent's extras to the browse
 * fragment as its arguments, then waits on an activity-scoped view model and, once that model
 * publishes an organizer result, returns it to the caller with RESULT_OK and finishes.
 */
package yo.tv.landscapes;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import yo.app.R;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.organizer.model.result.LandscapeOrganizerResult;

public final class TvLandscapeOrganizerActivity extends FragmentActivity {
    @Override
    public void onAttachFragment(Fragment fragment) {
        // Only the browse fragment gets the launch extras, and they are set as it attaches.
        if (fragment instanceof LandscapeOrganizerBrowseFragment) {
            LandscapeOrganizerBrowseFragment landscapeOrganizerBrowseFragment = (LandscapeOrganizerBrowseFragment) fragment;
            Intent intent = getIntent();
            // With no launching intent, the fragment receives null arguments.
            landscapeOrganizerBrowseFragment.setArguments(intent != null ? intent.getExtras() : null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_landscape_organizer_activity);
        // Scoping the view model to this activity keeps one instance across configuration changes.
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel.class);
        // Once the organizer produces a result, hand it back to the caller and close.
        viewModel.getResult().observe(this, new Observer<LandscapeOrganizerResult>() {
            @Override
            public final void onChanged(LandscapeOrganizerResult result) {
                Intent intent = new Intent();
                // The result fills the new, empty intent with its own extras.
                result.writeToIntent(intent);
                // The caller reads the organizer result from the returned intent's extras.
                TvLandscapeOrganizerActivity.this.setResult(RESULT_OK, intent);
                TvLandscapeOrganizerActivity.this.finish();
            }
        });
    }
}
