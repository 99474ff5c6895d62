package com.fenrerix.audiokern;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PersistenceDelegate;

/**
 * Lets {@link java.beans.XMLEncoder} write enum constants as <code>Enum.valueOf(type, name)</code>,
 * so that {@link java.beans.XMLDecoder} restores the same constant.
 */
public class EnumPersistenceDelegate extends PersistenceDelegate {

    /**
     * The delegate holds no state, so one instance serves every enum type.
     */
    private static final EnumPersistenceDelegate INSTANCE = new EnumPersistenceDelegate();

    /**
     * Installs the delegate for the types of the given constants. Never throws, because it is
     * called while enum classes are initialized.
     *
     * @param values enum constants
     */
    public static void installFor(final Enum<?>[] values) {
        for (final Enum<?> value : values) {
            try {
                // getClass of a constant with a body is its own subclass, so the delegate is
                // installed for each such class.
                Introspector.getBeanInfo(value.getClass()).getBeanDescriptor().setValue("persistenceDelegate", INSTANCE);
            } catch (IntrospectionException | RuntimeException e) {
                // without it XMLEncoder falls back to its own handling of enums
            }
        }
    }

    @Override
    protected boolean mutatesTo(final Object oldInstance, final Object newInstance) {
        // Only the very same constant counts as a match; anything else is written with
        // instantiate.
        return oldInstance == newInstance;
    }

    @Override
    protected Expression instantiate(final Object oldInstance, final Encoder out) {
        final Enum<?> e = (Enum<?>) oldInstance;
        // getDeclaringClass rather than getClass, so constants with bodies still resolve through
        // their enum type.
        return new Expression(e, Enum.class, "valueOf", new Object[]{e.getDeclaringClass(), e.name()});
    }
}
