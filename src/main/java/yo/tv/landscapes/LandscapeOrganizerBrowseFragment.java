/*
 * Shows the landscapes as 16:9 image cards in a single row with the headers hidden. onCreate
 * builds the cards from three parallel resource arrays and remembers the position of the requested
 * landscape. onStart applies that selection once, after the grid exists. A click passes the card's
 * id to the view model scoped to the activity.
 */
package yo.tv.landscapes;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.lifecycle.ViewModelProviders;

import java.util.Arrays;

import yo.app.R;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;

/**
 * Lists the app's landscapes (the arrays tv_landscape_ids, tv_landscape_titles and tv_landscape_images)
 * in one row. The landscape whose id is in the argument {@link #ARG_LANDSCAPE_ID} starts selected;
 * choosing one hands its id to the activity's {@link LandscapeOrganizerViewModel}.
 */
public final class LandscapeOrganizerBrowseFragment extends BrowseSupportFragment {
    /** String argument: id of the landscape to select at start. */
    public static final String ARG_LANDSCAPE_ID = "landscapeId";

    /**
     * Position to select at the next onStart, or -1 for none. It is set only when there is no
     * saved state and is reset once applied.
     */
    private int mySelectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.tv_landscapes));
        setHeadersState(HEADERS_HIDDEN);
        Resources res = getResources();
        // The three arrays are read at the same index, so their entries must line up one to one.
        // The loop runs over the length of ids.
        String[] ids = res.getStringArray(R.array.tv_landscape_ids);
        String[] titles = res.getStringArray(R.array.tv_landscape_titles);
        TypedArray images = res.obtainTypedArray(R.array.tv_landscape_images);
        ArrayObjectAdapter landscapes = new ArrayObjectAdapter(new LandscapePresenter());
        for (int i = 0; i < ids.length; i++) {
            // getResourceId gives the default 0 when the entry is not a resource.
            landscapes.add(new Landscape(ids[i], titles[i], images.getResourceId(i, 0)));
        }
        // The TypedArray must be recycled once it has been read, and every id it holds was already
        // copied in the loop.
        images.recycle();
        Bundle args = getArguments();
        if (savedInstanceState == null && args != null) {
            // indexOf gives -1 when the argument is missing or is not one of the ids, and then
            // nothing is preselected. The second id, for example, gives 1.
            mySelectedIndex = Arrays.asList(ids).indexOf(args.getString(ARG_LANDSCAPE_ID));
        }
        ArrayObjectAdapter rows = new ArrayObjectAdapter(new ListRowPresenter());
        // The single row's header reuses the title set above.
        rows.add(new ListRow(new HeaderItem(getTitle().toString()), landscapes));
        setAdapter(rows);
        // Because the provider is scoped to the activity, the fragment gets the same instance the
        // activity holds.
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(requireActivity()).get(LandscapeOrganizerViewModel.class);
        // The row holds only Landscape items, so the cast holds for every clicked card.
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) ->
                viewModel.onLandscapeChosen(((Landscape) item).id));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The rows' grid exists from here on.
        if (mySelectedIndex != -1) {
            // Row 0 is the only row. The task selects the remembered card within it, with smooth
            // scrolling off.
            setSelectedPosition(0, false, new ListRowPresenter.SelectItemViewHolderTask(mySelectedIndex));
            // Cleared so that later starts do not select the card again.
            mySelectedIndex = -1;
        }
    }

    private static final class Landscape {
        final String id;
        final String title;
        final int image;

        Landscape(String id, String title, int image) {
            this.id = id;
            this.title = title;
            this.image = image;
        }
    }

    private static final class LandscapePresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageCardView card = new ImageCardView(parent.getContext());
            int size = parent.getResources().getDimensionPixelSize(R.dimen.tv_landscape_card);
            // Keeps a 16:9 image. A size of 320 pixels gives 320 * 9 / 16 = 180 pixels of height.
            card.setMainImageDimensions(size, size * 9 / 16);
            // Cards must take focus so the D-pad can move between them.
            card.setFocusable(true);
            return new ViewHolder(card);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Landscape landscape = (Landscape) item;
            ImageCardView card = (ImageCardView) viewHolder.view;
            card.setTitleText(landscape.title);
            card.setMainImage(card.getContext().getDrawable(landscape.image));
        }

        /**
         * The bind step sets nothing that needs releasing.
         */
        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
