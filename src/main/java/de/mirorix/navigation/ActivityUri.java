package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;

public final class ActivityUri<T> extends NavigationUri {
    private boolean mPutHeader;
    /**
     * -1 marks "not set"; createIntent adds the extra only for values above -1.
     */
    private int mHeaderTextId = -1;
    private int mActivityMode = -1;
    private Class<T> mActivity;

    public ActivityUri(final String identifier, final Class<T> activity) {
        super("menu://" + identifier);
        mActivity = activity;
        mPutHeader = false;
    }

    public ActivityUri(final String identifier, final Class<T> activity, final boolean putHeader) {
        this(identifier, activity);
        mPutHeader = putHeader;
    }

    public ActivityUri(final String identifier, final Class<T> activity, int headerTextId, int activityMode) {
        this(identifier, activity);
        mPutHeader = true;
        mHeaderTextId = headerTextId;
        mActivityMode = activityMode;
    }

    @Override
    public boolean canHandleUri(String uri) {
        return mScheme.equals(uri);
    }

    @Override
    public Intent createIntent(final Context context, String header, String uri) {
        Intent intent = new Intent(context, mActivity);
        // A configured header resource replaces the caller's header, but it reaches the intent
        // only when mPutHeader is true, which the third constructor always sets.
        if (mHeaderTextId > -1) {
            header = context.getString(mHeaderTextId);
        }
        // A null or empty header adds no "headerText" extra.
        if (mPutHeader && header != null && !header.equals("")) {
            intent.putExtra("headerText", header);
        }
        if (mActivityMode > -1) {
            intent.putExtra("ACTIVITY_MODE", mActivityMode);
        }
        // Tracking is a side effect only and does not change the returned intent.
        AspectX aspect = AspectX.tryParseUri(uri);
        if (aspect != null) {
            UsageTracing.instance().trackAspect(aspect);
        }
        return intent;
    }
}
