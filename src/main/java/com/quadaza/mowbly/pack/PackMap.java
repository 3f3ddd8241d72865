package com.quadaza.mowbly.pack;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Usual vector implementation of Pack Map to reduce the complexity in implementation and minimal
 * logic. The maps uniqueness is introduced on <b>packId + space</b>.
 *  
 */
public class PackMap {

    /**
     * Position matters: PackManager keeps this order matching the server list.
     */
    private Vector<PackElement> elements = new Vector<PackElement>();

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public void clear() {
        elements.removeAllElements();
    }

    /**
     * Get the pack that has the specified packId and space.
     * 
     * @param packId packId of the pack
     * @param space space of the pack.
     * @return pack that has the specified packId and space.
     */
    public Pack get(long packId, String space) {
        Pack pack = null;
        PackElement currentElement;
        for (Enumeration<PackElement> elementEnum = elements.elements(); elementEnum.hasMoreElements();) {
            currentElement = elementEnum.nextElement();
            // Each stored entry needs a non-null space, since equals is called on it.
            if (currentElement.packId == packId && currentElement.space.equals(space)) {
                pack = currentElement.pack;
                break;
            }
        }
        return pack;
    }

    /**
     * Add or update the specified pack to the list. The packId + space acts as a filter and and update
     * the present pack for the specified space and packId.
     * 
     * @param pack to be set.
     */
    public void add(Pack pack) {
        // An existing pack with the same packId and space is replaced at its current position, so
        // the order is kept.
        if (contains(pack)) {
            int index = elements.indexOf(new PackElement(pack));
            elements.set(index, new PackElement(pack));
        } else {
            elements.addElement(new PackElement(pack));
        }
    }

    /**
     * Remove the pack for the specified packId and space.
     * 
     * @param pack to be removed from list.
     */
    public void remove(Pack pack) {
        elements.removeElement(new PackElement(pack));
    }

    /**
     * Get the present of the pack for the specified packId and space.
     * 
     * @param pack to be checked.
     * @return true if present else not.
     */
    public boolean contains(Pack pack) {
        return elements.contains(new PackElement(pack));
    }

    /**
     * The list of pack.
     * 
     * @return list of vector.
     */
    public Vector<Pack> values() {
        // A new Vector is built on every call, so changes to it never reach the map.
        Vector<Pack> packs = new Vector<Pack>();
        for (Enumeration<PackElement> elementEnum = elements.elements(); elementEnum.hasMoreElements();) {
            packs.addElement(elementEnum.nextElement().pack);
        }
        return packs;
    }

    /**
     * The set of packs as elements.
     * 
     * @return array of packs.
     */
    public Pack[] toArray() {
        Vector<Pack> packs = values();
        Pack[] packsArray = new Pack[packs.size()];
        packs.copyInto(packsArray);
        return packsArray;
    }

    /**
     * Add a pack to the specified list at the specified position and removes it from the original
     * position if it has to be relocated.
     * 
     * @param pack pack that has to be added to the list.
     * @param oldIndex present index of the pack.
     * @param newIndex for the specified pack.
     */
    public void add(Pack pack, int oldIndex, int newIndex) {
        // With oldIndex -1 the pack is inserted without checking for an existing entry with the
        // same key. newIndex must lie between 0 and the size, or insertElementAt throws.
        if (oldIndex == -1) {
            // introduce at new position
            elements.insertElementAt(new PackElement(pack), newIndex);
        } else if (oldIndex == newIndex) {
            // Set in its oldIndex
            elements.set(oldIndex, new PackElement(pack));
        } else {
            // Remove from old position and insert to proper position.
            elements.remove(oldIndex);
            elements.insertElementAt(new PackElement(pack), newIndex);
        }
    }

    /**
     * Auxiliary element whose equality is based on packId and space.
     */
    class PackElement {
        long packId;
        String space;
        Pack pack;

        PackElement(Pack pack) {
            packId = pack.getPackId();
            space = pack.getSpace();
            this.pack = pack;
        }

        /**
         * Vector.contains, indexOf and removeElement all match entries through this packId and
         * space comparison.
         */
        public boolean equals(Object o) {
            boolean state = true;
            if (o == this) {
                // Do nothing
            } else if (o == null || !(o instanceof PackElement)) {
                state = false;
            } else {
                PackElement element = (PackElement) o;
                if (packId != element.packId || !space.equals(element.space)) {
                    state = false;
                }
            }
            return state;
        }
    }
}
