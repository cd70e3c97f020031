/*
 * Lists the geo games. A background task loads the games, a ContentLoader then loads their related
 * tours by id, and showElements pairs each game with its tour and fills the object container that
 * the DetailListFragment displays. A load runs on every resume and on every updateElements call. A
 * failed load on resume finishes the activity, while a failed refresh is reported to the update
 * listener. mGames is written by the load callback and read by showElements, so the tours are
 * always matched against the most recently loaded game list.
 */
package de.mirorix.tools;

import android.content.Context;
import android.os.Bundle;

import de.mirorix.activities.DetailListActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.LoadBundle;
import de.mirorix.fragments.DetailListFragment;
import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.GeoGames;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Set;

public class GeoGamingActivity extends DetailListActivity {

    /**
     * Game list from the latest load, or null if loadGeoGames returned null; showElements skips
     * matching when it is null.
     */
    private GeoGames mGames;

    private ContentLoader mElementLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        setActionBarTitle(AppProperties.getGeogamingTitle());

        // The fragment is created only on first creation; with saved state this method does not
        // add it again.
        if (savedInstanceState == null) {

            Bundle arguments = new Bundle();
            // The list opens with the DISTANCE tab type.
            arguments.putString("IDetailListFragment-tabtype", IDetailListFragment.DetailListTabType.DISTANCE.name());

            DetailListFragment fragment = new DetailListFragment();
            fragment.setArguments(arguments);
            setAsFirstFragment(fragment);

        }

    }

    @Override
    public void updateElements(final OAApiV1.UpdateListener listener) {

        setProgressBarIndeterminateVisibility(true);

        ContentLoader.IContentLoaderListener contentLoaderListener = new ContentLoader.IContentLoaderListener() {

            @Override
            public void onLoadingFailed() {

                setProgressBarIndeterminateVisibility(false);
                listener.onCategoryUpdateFailed(null);

            }

            @Override
            public void onContentLoaded(Set<TourOrPoi> elements) {

                setProgressBarIndeterminateVisibility(false);
                // The listener is told the update finished before the elements are shown.
                listener.onUpdateFinished(null);
                showElements(elements);

            }

        };
        init(contentLoaderListener);

    }

    @Override
    protected void onResume() {

        super.onResume();

        DetailListFragment fragment = getFragment(DetailListFragment.class);
        if (fragment != null) {

            // The fragment is added as a listener of the object container on every resume.
            getObjectContainer().addListener(fragment);

        }

        // A full reload runs on every resume; with this listener a failed load closes the activity
        // instead of showing an empty list.
        init(createContentLoaderListener());

    }

    private ContentLoader.IContentLoaderListener createContentLoaderListener() {

        return new ContentLoader.IContentLoaderListener() {

            @Override
            public void onLoadingFailed() {

                finish();

            }

            @Override
            public void onContentLoaded(Set<TourOrPoi> elements) {

                showElements(elements);

            }
        };

    }

    /**
     * Each call replaces mElementLoader. Loading has two steps: games on the thread pool, then
     * their tours by id list. When games come back null, no tour load starts and the listener's
     * failure callback fires.
     */
    private void init(final ContentLoader.IContentLoaderListener loadingListener) {

        // The local loader is captured by the callback, so tours are loaded by the loader this
        // call created even if a later call has already replaced mElementLoader.
        final ContentLoader loader = new ContentLoader(this);
        mElementLoader = loader;
        mElementLoader.setListener(loadingListener);
        GeoGameLoaderTask task = new GeoGameLoaderTask(this, new IGeoGamesLoadingListener() {

            @Override
            public void onGeoGamesLoaded(GeoGames games) {

                // Load tours related to games
                mGames = games;
                if (mGames != null) {

                    LoadBundle loadBundle = new LoadBundle();
                    // The tour ids of all loaded games become the id list for the second loading
                    // step.
                    loadBundle.setMode(LoadBundle.Mode.OBJECT_ID_LIST).setExternObjectList(games.getTourIds());
                    loader.loadElements(loadBundle);

                } else {

                    loadingListener.onLoadingFailed();

                }

            }
        });
        task.runOnThreadPool();

    }

    private void showElements(Set<TourOrPoi> elements) {

        supportInvalidateOptionsMenu();
        DetailListFragment fragment = getFragment(DetailListFragment.class);
        if (fragment != null && fragment.getArguments() != null) {

            // These flags are put into the fragment's arguments before onLoadingCompleted is
            // called.
            fragment.getArguments().putBoolean("IDetailListFragment-resetListPosition", true);
            fragment.getArguments().putBoolean("allow_refresh_elements", true);
            fragment.onLoadingCompleted();

        }

        ArrayList<TourOrPoi> geoGames = new ArrayList<>();
        if (mGames != null && elements != null) {

            // Each game is compared with every loaded element by related tour id. A game whose
            // tour did not load is dropped: with 3 games and tours loaded for 2 of them, 2 games
            // are listed. setRelatedOoi fills the tour that GeoGamingAccess.openGeoGame reads
            // later.
            for (GeoGame g : mGames.getGeoGames()) {

                for (TourOrPoi t : elements) {

                    if (g.getRelatedTourId().equals(t.getId())) {

                        g.setRelatedOoi(t);
                        geoGames.add(g);

                    }

                }

            }

        }

        // The container is cleared first, so it holds only the games from this load.
        getObjectContainer().clearElements();
        getObjectContainer().addPublishedOrOwn(geoGames);

    }


    /**
     * Interface
     */

    private interface IGeoGamesLoadingListener {

        void onGeoGamesLoaded(GeoGames games);

    }


    /**
     * Asynchronous Task
     */

    private class GeoGameLoaderTask extends AsynchronousTask<Void, Void, GeoGames> {

        private Context mContext;

        private IGeoGamesLoadingListener mListener;

        public GeoGameLoaderTask(Context context, IGeoGamesLoadingListener listener) {

            mContext = context;
            mListener = listener;

        }

        @Override
        protected GeoGames doInBackground(Void... params) {

            // Runs through runOnThreadPool from init, so the API load does not happen on the
            // caller's thread.
            return OAApiV1.instance(mContext).loadGeoGames();

        }

        @Override
        protected void onPostExecute(GeoGames games) {

            super.onPostExecute(games);

            // A null result is still handed to the listener, which treats it as a failed load.
            if (mListener != null) {

                mListener.onGeoGamesLoaded(games);

            }

        }

    }

}
