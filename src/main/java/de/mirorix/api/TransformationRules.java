package de.mirorix.api;

import de.mirorix.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The transformation rules of one data provider. A rule registered for a requested type makes the
 * provider deserialise the JSON as another (web) class and, if asked to, replace the result by the
 * value of its public no-argument transform() method, e.g. WebTourOrPoi becomes a
 * DetailedTourOrPoi.
 */
public class TransformationRules {

    /**
     * Told about every object a rule has converted.
     */
    public interface ITransformListener {
        void objectTransformed(String providerTag, String identifier, Object source, Object result);
    }

    /**
     * One rule: the class to deserialise as, whether to call its transform() method afterwards,
     * and an optional identifier prefix the rule is limited to. The class need not be a subtype of
     * the requested type when transform() returns one (e.g. DetailedWebTourOrPoi gives a
     * DetailedTourOrPoi); the provider checks the final type when it reads.
     */
    public static class TransformationRule<T> {
        private final Class<?> mTargetClass;
        private final boolean mTransform;
        private String mIdentifierPrefix;

        public TransformationRule(Class<?> targetClass, boolean transform) {
            mTargetClass = targetClass;
            mTransform = transform;
        }

        /**
         * Limits the rule to identifiers starting with the prefix; null removes the limit.
         */
        public TransformationRule<T> restrictToIdentifierPrefix(String identifierPrefix) {
            mIdentifierPrefix = identifierPrefix;
            return this;
        }

        public Class<?> getTargetClass() {
            return mTargetClass;
        }

        public boolean isTransforming() {
            return mTransform;
        }

        public boolean appliesTo(String identifier) {
            return mIdentifierPrefix == null || (identifier != null && identifier.startsWith(mIdentifierPrefix));
        }

        /**
         * Returns the object itself when the rule does not transform, else the value of its
         * transform() method. A failing transform() throws an IllegalStateException.
         */
        public Object apply(Object deserialized) {
            if (!mTransform || deserialized == null) {
                return deserialized;
            }
            try {
                Method transform = deserialized.getClass().getMethod("transform");
                return transform.invoke(deserialized);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(deserialized.getClass().getName() + " has no transform()", e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("transform() of " + deserialized.getClass().getName() + " is not accessible", e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IllegalStateException("transform() of " + deserialized.getClass().getName() + " failed", cause);
            }
        }
    }

    private final Map<Class<?>, List<TransformationRule<?>>> mRules = new HashMap<Class<?>, List<TransformationRule<?>>>();

    /**
     * Rules of a type are tried in the order they were added.
     */
    public synchronized void addRule(Class<?> requestedType, TransformationRule<?> rule) {
        List<TransformationRule<?>> rules = mRules.get(requestedType);
        if (rules == null) {
            rules = new ArrayList<TransformationRule<?>>();
            mRules.put(requestedType, rules);
        }
        rules.add(rule);
    }

    /**
     * The first rule registered for exactly this type that applies to the identifier, or null.
     */
    public synchronized TransformationRule<?> findRule(Class<?> requestedType, String identifier) {
        List<TransformationRule<?>> rules = mRules.get(requestedType);
        if (rules != null) {
            for (TransformationRule<?> rule : rules) {
                if (rule.appliesTo(identifier)) {
                    return rule;
                }
            }
        }
        return null;
    }

    public synchronized boolean isEmpty() {
        return mRules.isEmpty();
    }

    public synchronized void clear() {
        mRules.clear();
        Log.d(getClass(), "rules cleared");
    }
}
