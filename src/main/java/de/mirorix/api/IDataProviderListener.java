package de.mirorix.api;

import java.util.Collection;

/**
 * Told by a data provider after each successful load or store, with the provider's tag, the
 * identifier and the name of the object type.
 */
public interface IDataProviderListener {

    <T> void objectLoaded(String providerTag, String identifier, String objectType, T object);

    <T> void objectStored(String providerTag, String identifier, String objectType, T object);

    <T> void collectionLoaded(String providerTag, String identifier, String objectType, Collection<T> collection);

    <T> void collectionStored(String providerTag, String identifier, String objectType, Collection<T> collection);
}
