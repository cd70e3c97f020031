/*
 * Singleton that loads category trees, the region tree, saved comments and basket ("fav-")
 * collections through one layered data provider. The constructor makes an internal-storage
 * provider, a bundled cache (APK expansion or the "ApiCache" assets, chosen by a boolean resource)
 * and a web provider. It passes all three as read providers and only internal storage as the write
 * provider. Category trees are kept in one field per tree type after their first successful load.
 * updateCatTree copies a fresh tree from the web into internal storage, and reloadTreeFromCache
 * then puts it back into the field. The region tree can be preloaded on a background thread, and
 * getRegionTree waits for that thread before loading on its own.
 */
package de.mirorix.api;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.apkexpansion.APKXJsonProvider;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedWebTourOrPoi;
import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.objects.WebTopTipTree;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered with its own data provider as listener; the callbacks at the end only log each load
 * and store.
 */
public class OAApiV2 implements IDataProviderListener {
	/**
	 * Created on the first call to instance() and returned unchanged afterwards.
	 */
	private static OAApiV2 unique = null;

	private ApiSettings mApiSettings;

	/**
	 * In-memory tree cache, one field per tree type that getCatTree handles; a field stays null
	 * until a load returns a tree.
	 */
	private CatTree mTourtree;
	private CatTree mOfferTree;
	private CatTree mHutTree;
	private CatTree mPoitree;
	private CatTree mToptiptree;
	private CatTree mSkiresortTree;
	private CatTree mConditionTree;

	private ArrayedDataProvider mDataProvider;
	private OAApiTransformListener mTransformListener;
	/**
	 * Volatile because the preloader thread writes it while UI callers read it.
	 */
	private volatile ArrayList<Region> mRegions;
	/**
	 * Kept so getRegionTree can join the preloader thread if it is still running.
	 */
	private volatile Thread mRegionTreePreLoaderThread;

	private OAApiV2(final Context context) {
		mApiSettings = AppProperties.getApiSettings();

		AbstractDataProvider ifsProvider;
		AbstractJsonProvider baseProvider;

		ifsProvider = new InternalFSJsonProvider(context);
		// Picks the bundled, read-only source of cached API data, which is read after internal
		// storage in the provider order below.
		if (context.getResources().getBoolean(R.bool.use_apkx_apicache)) {
			baseProvider = new APKXJsonProvider(context);
		} else {
			baseProvider = new AssetsJsonProvider(context, "ApiCache");
		}

		AbstractDataProvider webProvider = new WebJsonProvider(context);

		// Reads try internal storage, then the bundled cache, then the web, while writes go only
		// to internal storage.
		mDataProvider = new ArrayedDataProvider(context).addReadProviders(ifsProvider, baseProvider, webProvider).addWriteProviders(ifsProvider);

		webProvider.setTransformationEnabled(true);
		// Web toptip trees are parsed as WebTopTipTree, but only for identifiers with the toptip
		// tree prefix; other trees keep the plain CatTree type.
		webProvider.addTransformationRule(CatTree.class, new TransformationRules.TransformationRule<>(WebTopTipTree.class, false).restrictToIdentifierPrefix(TreeType.TOPTIP
				.getIdentifier()));
		webProvider.addTransformationRule(TourOrPoi.class, new TransformationRules.TransformationRule<>(WebTourOrPoi.class, true));
		webProvider.addTransformationRule(DetailedTourOrPoi.class, new TransformationRules.TransformationRule<>(DetailedWebTourOrPoi.class, true));
		mTransformListener = new OAApiTransformListener(context);
		webProvider.registerTransformListener(mTransformListener);

		mDataProvider.registerDataProviderListener(this);
	}

	/**
	 * Only the application context is kept, so the singleton never holds an Activity; the context
	 * passed on later calls is ignored.
	 */
	public static OAApiV2 instance(Context context) {
		if (unique == null) {
			unique = new OAApiV2(context.getApplicationContext());
		}
		return unique;
	}

	public ArrayedDataProvider getDataProvider() {
		return mDataProvider;
	}

	// In new Api consists of Tree and Language
	private String getLocalizedTreeIdentifier(final Context context, TreeType treeType) {
		// The tree identifier and the API language are joined without a separator, so identifier
		// "tour" with language "de" gives "tourde"; the context is not used.
		return treeType.getIdentifier() + mApiSettings.getLanguage();
	}

	/**
	 * Returns null when the tree could not be loaded or has no root category, so callers never get
	 * an empty CategoryItem.
	 */
	public synchronized CategoryItem getCategoryTree(final Context context, TreeType treeType) {
		CatTree catTree = getCatTree(context, treeType, false);
		if (catTree == null || catTree.getCategory() == null)
			return null;
		return new CategoryItem(catTree);
	}

	public synchronized CategoryItem getCategoryTree(final Context context, TreeType treeType, boolean omitWeb) {
		CatTree catTree = getCatTree(context, treeType, omitWeb);
		if (catTree == null || catTree.getCategory() == null)
			return null;
		return new CategoryItem(catTree);
	}


	public synchronized CatTree getCatTree(final Context context, TreeType treeType) {
		return getCatTree(context, treeType, false);
	}

	/**
	 * A cached tree is returned whatever omitWeb says, so a tree first loaded from the web is
	 * still served later when the web is excluded. A null load result is not cached, so the next
	 * call tries again. IO and JSON errors are swallowed and give null, as does a tree type with
	 * no case below.
	 */
	public synchronized CatTree getCatTree(final Context context, TreeType treeType, boolean omitWeb) {
		try {

			// Null options leave the provider's default read order, with the web included.
			ArrayedDataProviderOptions options = null;
			if (omitWeb) {
				options = ArrayedDataProviderOptions.builder().blockedReadProviders("WebProvider").build();
			}

			switch (treeType) {
			case TOUR:
				if (mTourtree == null) {
					mTourtree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mTourtree;
			case HUT:
				if (mHutTree == null) {
					mHutTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mHutTree;
			case OFFER:
				if (mOfferTree == null) {
					mOfferTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mOfferTree;
			case POI:
				if (mPoitree == null) {
					mPoitree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mPoitree;
			case TOPTIP:
				if (mToptiptree == null) {
					mToptiptree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mToptiptree;
			case SKIRESORT:
				if (mSkiresortTree == null) {
					mSkiresortTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mSkiresortTree;
			case CONDITION:
				if (mConditionTree == null) {
					mConditionTree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);
				}
				return mConditionTree;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Goes around the layered provider: it reads straight from the web provider and writes to
	 * internal storage. The in-memory field is not touched, so callers need reloadTreeFromCache to
	 * see the new tree. Returns false only when an IOException or JSON error occurs.
	 */
	public boolean updateCatTree(final Context context, TreeType treeType) {
		boolean success = false;
		try {
			AbstractDataProvider rProvider = mDataProvider.getReadProviderByTag("WebProvider");
			AbstractDataProvider wProvider = mDataProvider.getWriteProviderByTag("IFSProvider");

			String identifier = getLocalizedTreeIdentifier(context, treeType);
			CatTree updated = rProvider.loadObject(identifier, CatTree.class);
			wProvider.storeObject(identifier, updated);
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * The web is blocked, so this reads what updateCatTree stored. The field is overwritten even
	 * when the load gives null, which makes the next getCatTree load the tree again. On an
	 * exception the old field is kept.
	 */
	public void reloadTreeFromCache(final Context context, TreeType treeType) {
		try {
			ArrayedDataProviderOptions options = ArrayedDataProviderOptions.builder().blockedReadProviders("WebProvider").build();

			CatTree tree = mDataProvider.loadObject(getLocalizedTreeIdentifier(context, treeType), CatTree.class, options);

			switch (treeType) {
			case HUT:
				mHutTree = tree;
				break;
			case CONDITION:
				mConditionTree = tree;
				break;
			case OFFER:
				mOfferTree = tree;
				break;
			case POI:
				mPoitree = tree;
				break;
			case SKIRESORT:
				mSkiresortTree = tree;
				break;
			case TOPTIP:
				mToptiptree = tree;
				break;
			case TOUR:
				mTourtree = tree;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

	}

	private String getRegionTreeFilename(final Context context) {
		// For preferred language "en" and region_tree resource 3 the name is "regiontree-en-3".
		// Unlike the tree identifiers, this name uses the preferred language.
		return "regiontree" + "-" + mApiSettings.getPreferredLanguage() + "-" + Integer.toString(context.getResources().getInteger(R.integer.region_tree));
	}

	/**
	 * Each call starts a new thread and replaces the stored handle, so getRegionTree only waits
	 * for the latest one.
	 */
	public void preLoadRegionTree(final Context context) {
		mRegionTreePreLoaderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Log.e(this.getClass(), "Preloading regiontree");
				loadRegionTree(context);
			}
		});
		mRegionTreePreLoaderThread.start();
	}

	/**
	 * Synchronized so the preloader and getRegionTree never load at the same time. An empty result
	 * leaves the previous mRegions in place. An IOException clears mRegions and deletes the
	 * private app file with the region tree name, so a damaged local copy is not read again. The
	 * web is never asked.
	 */
	private synchronized List<Region> loadRegionTree(final Context context) {
		try {
			List<Region> regions = new ArrayList<Region>();
			mDataProvider.loadCollection(getRegionTreeFilename(context), Region.class, regions,
					ArrayedDataProviderOptions.builder().blockedReadProviders("WebProvider").build());
			if (regions.size() > 0) {
				this.mRegions = new ArrayList<Region>(regions);
			}
		} catch (final IOException e) {
			mRegions = null;
			context.deleteFile(getRegionTreeFilename(context));
			e.printStackTrace();
		}
		return mRegions;
	}

	public ArrayList<Region> getRegionTree(final Context context) {
		// Raises the preloader's priority and waits at most five seconds. If it is still running
		// after that, the synchronized loadRegionTree call below blocks until the preloader is
		// done.
		if (mRegionTreePreLoaderThread != null && mRegionTreePreLoaderThread.isAlive()) {
			try {
				mRegionTreePreLoaderThread.setPriority(Thread.MAX_PRIORITY);
				mRegionTreePreLoaderThread.join(5000);
			} catch (InterruptedException e) {
				// An interrupted wait drops the regions so they are loaded again below.
				mRegions = null;
				e.printStackTrace();
			}
		}
		if (mRegions == null) {
			loadRegionTree(context);
		}
		return mRegions;
	}

	/**
	 * Reads the comments from internal storage and attaches the detailed tour or POI each one
	 * refers to. That object is taken from internal storage through OAApiV1, or else fetched from
	 * the web and cached. Comments whose object cannot be found either way are dropped from the
	 * result.
	 */
	public Set<Comment> loadComments() {
		Set<Comment> comments = new HashSet<Comment>();
		try {
			mDataProvider.getReadProviderByTag("IFSProvider").loadCollection("fav-" + BasketType.MYCOMMENTS.getId(), Comment.class, comments);
			OAApiV1 apiv1 = OAApiV1.instance(MyApplication.getAppContext());
			// Invalid comments are collected and removed after the loop, because removing from the
			// set while iterating over it would throw ConcurrentModificationException.
			List<Comment> invalidComments = new ArrayList<Comment>();
			for (final Comment comment : comments) {
				DetailedTourOrPoi tourOrPoi = null;
				try {
					tourOrPoi = apiv1.receiveDetailedGsonFromInternalStorage(comment.getRelatedObjectId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (tourOrPoi == null) {
					final Set<DetailedTourOrPoi> tops = apiv1.receiveDetailedTourOrPoisFromWeb(comment.getRelatedObjectId());
					if (tops != null && tops.size() > 0) {
						apiv1.cacheDetailedGsonsToInternalStorage(tops);
						// If the web returns several objects, the first one the iterator yields is
						// used.
						tourOrPoi = tops.iterator().next();
					}
					if (tourOrPoi == null) {
						Log.e(this.getClass(), "found invalid comment");
						invalidComments.add(comment);
					}
				}
				// A null is set here for invalid comments too, but those comments are removed
				// after the loop.
				comment.setRelatedOoi(tourOrPoi);
			}
			comments.removeAll(invalidComments);
		} catch (IOException e) {
			// On a read failure an empty set is returned, and any comments already loaded are
			// discarded.
			comments = new HashSet<Comment>();
			e.printStackTrace();
		}
		return comments;
	}

    /**
     * Reads "fav-" plus the basket type from internal storage only, and returns an empty set if
     * the read fails.
     */
    public synchronized Set<TourOrPoi> loadBasketContent(String basketType) {
        Set<TourOrPoi> favs = new HashSet<TourOrPoi>();
        try {
            mDataProvider.getReadProviderByTag("IFSProvider").loadCollection("fav-" + basketType, TourOrPoi.class, favs);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return favs;
    }

    public synchronized boolean storeBasketContent(final String basketType, final Set<TourOrPoi> toStore) {
        try {
            for (TourOrPoi top : toStore) {
                top.setRanking(top.getRanking());
            }
            // Returns false on an IOException, and true otherwise.
            mDataProvider.getWriteProviderByTag("IFSProvider").storeCollection("fav-" + basketType, toStore);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

	public synchronized void deleteBasketContent(final String basketType) {
		// Deletes the file with the basket key straight from the app's files directory instead of
		// going through the write provider.
		File file = new File(MyApplication.getAppContext().getFilesDir(), "fav-" + basketType);
		if (file != null) {
			file.delete();
		}
	}

	public OAApiTransformListener getTransformListener() {
		return mTransformListener;
	}

	/**
	 * The four listener callbacks only write a log line with the identifier and the provider tag.
	 */
	@Override
	public <T> void objectLoaded(final String providerTag, final String identifier, final String objectType, final T object) {
		Log.e(this.getClass(), "Loaded object " + identifier + " with " + providerTag);
	}

	@Override
	public <T> void objectStored(final String providerTag, final String identifier, final String objectType, final T object) {
		Log.e(this.getClass(), "Stored object " + identifier + " with " + providerTag);
	}

	@Override
	public <T> void collectionLoaded(final String providerTag, final String identifier, final String objectType, final Collection<T> collection) {
		Log.e(this.getClass(), "Loaded collection " + identifier + " with " + providerTag);
	}

	@Override
	public <T> void collectionStored(final String providerTag, final String identifier, final String objectType, final Collection<T> collection) {
		Log.e(this.getClass(), "Stored collection " + identifier + " with " + providerTag);
	}

}
