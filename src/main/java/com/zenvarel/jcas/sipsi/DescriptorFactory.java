package com.zenvarel.jcas.sipsi;

import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This class registers the Descriptor classes implementing the parsing of
 * the descriptor payload per DVB tag.
 *
 * Use registerDescriptor to alter the Descriptor class index. DVB way of
 * indexing the descriptors is just the tag value and the identifier for
 * private data descriptors is a format_identifier 4 bytes integer.
 */
public class DescriptorFactory {

    private final SparseArray<SparseArray<Constructor>> mConstructors = new SparseArray<>();
    private final Set<Integer> mUnhandledDescriptorNotifications = new HashSet<>();

    public DescriptorFactory() {

    }

    /**
     * Allows overriding or adding a new Descriptor associated to a tag value
     * Note that shadowing some descriptor class information may have side effects.
     *
     * @param tag the DVB-defined
     * @param descriptorClass the descriptor class
     */
    public DescriptorFactory registerDescriptor(int tag,
            int pds, Class descriptorClass) {
        if (tag < 0) {
            throw new IndexOutOfBoundsException(
                String.format(Locale.US, "bad tag %d, should not be negative", tag));
        }

        // A class that is not a Descriptor is ignored with a warning, and the registry is left
        // unchanged.
        if (!Descriptor.class.isAssignableFrom(descriptorClass)) {
            Log.w(SiPsi.TAG, "Parameter must be a Descriptor or subclass");
            return this;
        }

        Constructor c = null;
        try {
            // Only a public constructor taking the int length is accepted, because create()
            // instantiates with newInstance(length).
            c = descriptorClass.getConstructor(int.class);

            if ((c.getModifiers() & Modifier.PUBLIC) == 0) {
                Log.w(SiPsi.TAG, "Constructor must be public");
                c = null;
            }
        } catch (NoSuchMethodException nsme) {
            Log.w(SiPsi.TAG, "No constructor available");
        }

        // Registrations are indexed first by tag, then by private data specifier.
        SparseArray<Constructor> cs = mConstructors.get(tag);
        if (cs == null) {
            cs = new SparseArray<>();
            mConstructors.put(tag, cs);
        }

        if (c != null && cs.contains(pds)) {
            Log.d(SiPsi.TAG,
                    String.format("Override already register tag %d from class %s to %s",
                            tag, cs.get(pds), c));
        }
        // A null constructor is still stored, so a failed registration overwrites an earlier one
        // for the same tag and pds and makes create() fall back to a plain Descriptor.
        cs.put(pds, c);

        return this;
    }

    /**
     * Allows overriding or adding a new Descriptor associated to a tag value
     * Note that shadowing some descriptor class information may have side effects.
     *
     * @param tag the DVB-defined
     * @param descriptorClass the descriptor class
     */
    public DescriptorFactory registerDescriptor(int tag, Class descriptorClass) {
        return registerDescriptor(tag, Descriptor.UNDEFINED_PRIVATE_DATA_SPECIFIER, descriptorClass);
    }

    /**
     * Allows removing a Descriptor tag registration
     * If tag was not previously registered, does nothing
     * @param tag the DVB-defined
     */
    public void unregisterDescriptor(int tag) {
        unregisterDescriptor(tag, Descriptor.UNDEFINED_PRIVATE_DATA_SPECIFIER);
    }

    /**
     * Allows removing a Descriptor tag registration
     * If tag was not previously registered, does nothing
     * @param tag the DVB-defined
     */
    public void unregisterDescriptor(int tag, int pds) {
        if (mConstructors.contains(tag)) {
            mConstructors.get(tag).remove(pds);
        }
    }

    public Descriptor create(int tag, int length) {
        return create(tag, length, Descriptor.UNDEFINED_PRIVATE_DATA_SPECIFIER);
    }

    public Descriptor create(int tag, int length, int pds) {
        // The accepted range also covers extended tags such as 0x7f00 plus an extension byte, as
        // built by Cat.
        if (tag < 0 || tag >= 0xffff) {
            Log.w(SiPsi.TAG, String.format("Tag %d out of bounds [0,0xffff]", tag));
            return null;
        }

        Descriptor descr = null;
        Constructor c = null;

        if (mConstructors.contains(tag)) {
            //Use registered constructor
            SparseArray<Constructor> cs = mConstructors.get(tag);
            // A positive pds picks its own entry first, then falls back to the entry registered
            // with UNDEFINED_PRIVATE_DATA_SPECIFIER.
            if (pds > 0 && cs.contains(pds)) {
                c = cs.get(pds);
            } else if (cs.contains(Descriptor.UNDEFINED_PRIVATE_DATA_SPECIFIER)) {
                c = cs.get(Descriptor.UNDEFINED_PRIVATE_DATA_SPECIFIER);
            }
        }

        if (c == null) {
            //Create void Descriptor

            // notify once to communicate on missing dvb handler,
            // but don't notify on the private data
            if (tag < 0x40 || tag >= 0x80 || tag == 0x5f ||
                    mUnhandledDescriptorNotifications.contains(tag)) {
            } else {
                Log.w(SiPsi.TAG, String.format("descriptor %d not yet handled", tag));
                mUnhandledDescriptorNotifications.add(tag);
            }
            descr = new Descriptor(tag, length);
            descr.pds = pds;
            return descr;
        }

        // Use registered constructor
        try {
            // If the constructor throws, the exception is logged and creation falls through to a
            // plain Descriptor, so create() never returns null for an in-range tag.
            descr = (Descriptor) c.newInstance(length);
            descr.pds = pds;
            return descr;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            Log.w(SiPsi.TAG, e.getMessage());
        }

        descr = new Descriptor(tag, length);
        descr.pds = pds;
        return descr;
    }
}
