package de.mirorix.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Immutable options of one {@link ArrayedDataProvider} call: the tags of read providers to skip.
 * Built with {@link #builder()}.
 */
public final class ArrayedDataProviderOptions {

    private final Set<String> mBlockedReadProviders;

    private ArrayedDataProviderOptions(Set<String> blockedReadProviders) {
        mBlockedReadProviders = Collections.unmodifiableSet(new HashSet<String>(blockedReadProviders));
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<String> getBlockedReadProviders() {
        return mBlockedReadProviders;
    }

    public boolean isReadProviderBlocked(String tag) {
        return mBlockedReadProviders.contains(tag);
    }

    /**
     * Collects the options; each call adds to what was given before.
     */
    public static final class Builder {
        private final Set<String> mBlockedReadProviders = new HashSet<String>();

        private Builder() {
        }

        public Builder blockedReadProviders(String... tags) {
            if (tags != null) {
                mBlockedReadProviders.addAll(Arrays.asList(tags));
            }
            return this;
        }

        public ArrayedDataProviderOptions build() {
            return new ArrayedDataProviderOptions(mBlockedReadProviders);
        }
    }
}
