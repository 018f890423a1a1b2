/*
 * Keeps method instructions as a doubly linked chain of InstructionNode objects, tracked by first,
 * last and count, plus an array cache built on demand for indexed reads. Insertions and removals
 * link nodes in place and set cache to null, while replace patches the cache directly. get,
 * indexOf and the iterator's index methods rebuild a dropped cache, and the rebuild also rewrites
 * each node's index. The bulk methods splice another list's whole chain in and then reset that
 * list, so its nodes move instead of being copied. ListItr walks the same links and sends add,
 * remove and set through the list's own methods, which keeps count and cache in step.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public class InstructionList implements Iterable{
    /**
     * Number of linked nodes. buildCache sizes its array from this value, so it has to match the
     * length of the chain.
     */
    public int count;

    /**
     * Head of the chain, or null when the list is empty.
     */
    public InstructionNode first;
    /**
     * The last instruction node, or {@code null} if empty.
     */
    public InstructionNode last;

    /**
     * Lazily allocated array view.
     */
    public InstructionNode[] cache;

    public int size() {
        return count;
    }

    /**
     * Return the first node.
     */
    public InstructionNode getFirst() {
        return first;
    }

    /**
     * Return the last node.
     */
    public InstructionNode getLast() {
        return last;
    }

    /**
     * Get node at specified index.
     */
    public InstructionNode get(int index) {
        // Bounds are checked against count before any cache work, so asking for index 3 in a
        // 3-node list throws without allocating the array.
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException();
        }
        if (cache == null) {
            cache = buildCache();
        }
        return cache[index];
    }

    /**
     * Returns true if this list contains the specified node.
     */
    public boolean contains(InstructionNode instruction) {
        InstructionNode node = first;
        // Walks from the head and compares by identity, so a different node object with equal
        // content is not found; a lookup costs up to count steps.
        while (node != null && node != instruction) {
            node = node.next;
        }
        return node != null;
    }

    /**
     * Return index for node.
     */
    public int indexOf(InstructionNode instruction) {
        // Rebuilding first refreshes the index field of every linked node, which insertions and
        // appends set to 0. The answer is then read from the node itself rather than found by
        // searching.
        if (cache == null) {
            cache = buildCache();
        }
        return instruction.index;
    }

    public void accept(MethodVisitor methodVisitor) {
        // Replays the nodes into the visitor in chain order; the cache is not consulted.
        for (InstructionNode node = first; node != null; node = node.next) {
            node.accept(methodVisitor);
        }
    }

    /**
     * Returns an iterator over the elements.
     */
    @Override
    public ListIterator iterator() {
        return listIterator(0);
    }

    /**
     * List iterator from specified index.
     */
    public ListIterator listIterator(int index) {
        // The new iterator finds its start by walking from the head, so starting at index k costs
        // k steps.
        return new ListItr(index);
    }

    /**
     * Build the array view.  This will mirror the list.
     */
    public InstructionNode[] buildCache() {
        InstructionNode node = first;
        // Walks the chain once, storing each node and writing its position into node.index; for
        // example, nodes A, B, C get 0, 1, 2.
        InstructionNode[] nodes = new InstructionNode[count];
        int i = 0;
        while (node != null) {
            nodes[i] = node;
            node.index = i++;
            node = node.next;
        }
        return nodes;
    }


    /**
     * Replace old node with new node.  This updates cache if needed.
     */
    public void replace(InstructionNode oldNode, InstructionNode newNode) {
        // Links newNode to oldNode's neighbours. A null next or prev means oldNode was the tail or
        // the head, so last or first moves to newNode; count does not change.
        InstructionNode next = oldNode.next;
        newNode.next = next;
        if (next != null) {
            next.prev = newNode;
        } else {
            last = newNode;
        }
        InstructionNode prev = oldNode.prev;
        newNode.prev = prev;
        if (prev != null) {
            prev.next = newNode;
        } else {
            first = newNode;
        }
        // With a live cache the new node takes over the old array slot and index, so the cache
        // stays valid without a rebuild. Without one, index is 0 until the next rebuild.
        if (cache != null) {
            int index = oldNode.index;
            cache[index] = newNode;
            newNode.index = index;
        } else {
            newNode.index = 0;
        }
        // The old node is fully detached so that it no longer links into this list.
        oldNode.index = -1;
        oldNode.prev = null;
        oldNode.next = null;
    }

    /**
     * Remove specified node.
     */
    public void remove(InstructionNode node) {
        count--;
        InstructionNode next = node.next;
        InstructionNode prev = node.prev;

        // The four branches cover the only node, the tail, the head and a middle node; removing B
        // from A-B-C leaves A-C.
        if (next == null) {
            if (prev == null) {
                first = null;
                last = null;
            } else {
                prev.next = null;
                last = prev;
            }
        } else {
            if (prev == null) {
                first = next;
                next.prev = null;
            } else {
                prev.next = next;
                next.prev = prev;
            }
        }
        // Every later position has shifted, so the cache is dropped instead of patched.
        cache = null;
        node.index = -1;
        node.prev = null;
        node.next = null;
    }

    /**
     * Reset the linked list.  Nodes are optionally patched to ensure they
     * are inactive, otherwise this method pretty much just forgets the
     * list.
     */
    public void reset(boolean patch) {
        // With patch false the nodes keep their links to each other. addAll and the insert methods
        // rely on this: they take over a chain and then have this call forget it.
        if (patch) {
            // detach every node
            InstructionNode element, next;
            for (element = first; element != null; element = next) {
                next = element.next;
                element.index = -1;
                element.prev = null;
                element.next = null;
            }
        }
        count = 0;
        first = null;
        last = null;
        cache = null;
    }

    /**
     * Clear the linked list, forgetting all elements.
     */
    public void clear() {
        reset(false);
    }

    /**
     * Reset every label node in the list.
     */
    public void resetLabels() {
        for (InstructionNode node = this.first; node != null; node = node.next) {
            // Only BufferHolder nodes carry label state; all other node types are skipped.
            if (node instanceof BufferHolder) {
                BufferHolder label = (BufferHolder)node;
                label.resetLabel();
            }
        }
    }

    /**
     * Add node to end.
     */
    public void add(InstructionNode node) {
        count++;
        InstructionNode prev = last;
        // On an empty list the node becomes both head and tail. Its own next link is not cleared,
        // so the node has to be unlinked when it comes in.
        if (prev == null) {
            first = node;
            last = node;
        } else {
            prev.next = node;
            node.prev = prev;
        }
        last = node;
        cache = null;
        // The 0 is a placeholder; buildCache writes the real position the next time it runs.
        node.index = 0;
    }

    /**
     * Add list to end of list.
     */
    public void addAll(InstructionList list) {
        int listCount;
        // An empty source list makes this a no-op, and the source is not reset.
        if ((listCount = list.count) == 0) {
            return;
        }

        count += listCount;

        InstructionNode prev = last;
        if (prev == null) {
            first = list.first;
            last = list.last;
        } else {
            // Joins the chains at this list's old tail and the other list's head; the other list's
            // internal links are reused as they are.
            InstructionNode next = list.first;
            prev.next = next;
            next.prev = prev;
            last = list.last;
        }
        cache = null;

        // The source list gives up its nodes. An unpatched reset forgets them but leaves their
        // links intact, since they now belong to this list.
        list.reset(false);
    }

    /**
     * Add node to start.
     */
    public void addFirst(InstructionNode node) {
        count++;
        InstructionNode next = first;
        if (next == null) {
            first = node;
            last = node;
        } else {
            next.prev = node;
            node.next = next;
        }
        first = node;
        cache = null;
        node.index = 0;
    }

    /**
     * Add list to start of list.
     */
    public void addAllFirst(InstructionList list) {
        int listCount;
        if ((listCount = list.count) == 0) {
            return;
        }

        count += listCount;

        InstructionNode next = first;
        if (next == null) {
            first = list.first;
            last = list.last;
        } else {
            // The source list's tail is linked to this list's old head, so adding [X, Y] first to
            // [A, B] gives X, Y, A, B.
            InstructionNode prev = list.last;
            next.prev = prev;
            prev.next = next;
            first = list.first;
        }
        cache = null;

        list.reset(false);
    }

    /**
     * Insert node after specified reference node.
     */
    public void insertAfter(InstructionNode instruction, InstructionNode node) {
        count++;
        InstructionNode next = instruction.next;
        // A null next means the reference node was the tail, so the new node becomes last.
        if (next == null) {
            last = node;
        } else {
            next.prev = node;
        }
        instruction.next = node;
        node.next = next;
        node.prev = instruction;
        cache = null;
        node.index = 0;
    }

    /**
     * Insert all nodes after specified reference node.
     */
    public void insertAllAfter(InstructionNode instruction, InstructionList list) {
        int listCount;
        if ((listCount = list.count) == 0) {
            return;
        }

        count += listCount;

        // prev and next hold the source list's head and tail. The block goes between instruction
        // and its old successor.
        InstructionNode prev = list.first;
        InstructionNode next = list.last;
        InstructionNode curr = instruction.next;

        if (curr == null) {
            last = next;
        } else {
            curr.prev = next;
        }
        instruction.next = prev;
        next.next = curr;
        prev.prev = instruction;

        cache = null;
        list.reset(false);
    }

    /**
     * Insert node before specified reference node.
     */
    public void insertBefore(InstructionNode instruction, InstructionNode node) {
        count++;
        InstructionNode prev = instruction.prev;
        // A null prev means the reference node was the head, so the new node becomes first.
        if (prev == null) {
            first = node;
        } else {
            prev.next = node;
        }
        instruction.prev = node;
        node.prev = prev;
        node.next = instruction;
        cache = null;
        node.index = 0;
    }

    /**
     * Insert all nodes before specified reference node.
     */
    public void insertAllBefore(InstructionNode instruction, InstructionList list) {
        int listCount;
        if ((listCount = list.count) == 0) {
            return;
        }

        count += listCount;

        // The source block is placed between instruction's old predecessor, curr, and instruction;
        // inserting [X, Y] before B in A-B gives A-X-Y-B.
        InstructionNode prev = list.first;
        InstructionNode next = list.last;
        InstructionNode curr = instruction.prev;

        if (curr == null) {
            first = prev;
        } else {
            curr.next = prev;
        }
        instruction.prev = next;
        next.next = instruction;
        prev.prev = curr;
        cache = null;
        list.reset(false);
    }

    /**
     * next and previous are the nodes on either side of the cursor; lastReturned is the node that
     * remove and set act on.
     */
    public final class ListItr implements ListIterator{
        public InstructionNode next;
        public InstructionNode lastReturned;
        public InstructionNode previous;

        public ListItr(int index) {
            if (index < 0 || index > size()) {
                throw new IndexOutOfBoundsException();
            }
            // An index equal to size puts the cursor after the tail, so the first previous() call
            // returns the last node.
            if (index == size()) {
                next = null;
                previous = getLast();
            } else {
                InstructionNode instruction = InstructionList.this.getFirst();
                for (int i = 0; i < index; i++) {
                    instruction = instruction.next;
                }
                next = instruction;
                previous = instruction.prev;
            }
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Object next() {
            InstructionNode node = next;
            if (node != null) {
                previous = node;
                next = node.next;
                lastReturned = node;
                return node;
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            InstructionNode node = lastReturned;
            if (node != null) {
                InstructionNode nextNode = next;
                // If the last move was previous(), lastReturned equals next and the cursor steps
                // forward past it. After next(), it equals previous and the cursor steps back.
                if (node == nextNode) {
                    next = nextNode.next;
                } else {
                    previous = previous.prev;
                }
                InstructionList.this.remove(node);
                // Cleared so that a second remove, or a set without another move in between,
                // throws IllegalStateException.
                lastReturned = null;
            } else {
                throw new IllegalStateException();
            }
        }

        @Override
        public boolean hasPrevious() {
            return previous != null;
        }

        @Override
        public Object previous() {
            InstructionNode node = previous;
            if (node != null) {
                next = node;
                previous = node.prev;
                lastReturned = node;
                return node;
            }
            throw new NoSuchElementException();
        }

        @Override
        public int nextIndex() {
            if (next == null) {
                return InstructionList.this.size();
            }
            // Positions are read from the nodes, so a dropped cache is rebuilt first to refresh
            // them.
            if (InstructionList.this.cache == null) {
                InstructionList.this.cache = InstructionList.this.buildCache();
            }
            return next.index;
        }

        @Override
        public int previousIndex() {
            // Returns -1 when the cursor is before the first element, as ListIterator requires.
            if (previous == null) {
                return -1;
            }
            if (InstructionList.this.cache == null) {
                InstructionList.this.cache = InstructionList.this.buildCache();
            }
            return previous.index;
        }

        @Override
        public void add(Object o) {
            // Inserts at the cursor: before next if there is one, otherwise after previous at the
            // tail, otherwise into the empty list. The new node becomes previous, so the following
            // next() returns the same element it would have returned anyway.
            InstructionNode node = next;
            if (node != null) {
                InstructionList.this.insertBefore(node, (InstructionNode)o);
            } else {
                node = previous;
                if (node != null) {
                    InstructionList.this.insertAfter(node, (InstructionNode)o);
                } else {
                    InstructionList.this.add((InstructionNode)o);
                }
            }
            previous = (InstructionNode)o;
            lastReturned = null;
        }

        @Override
        public void set(Object o) {
            InstructionNode node = lastReturned;
            if (node != null) {
                InstructionNode newNode = (InstructionNode)o;
                InstructionList.this.replace(node, newNode);
                // After next() lastReturned equals previous; after previous() it equals next. The
                // side that held the old node now holds the replacement.
                if (lastReturned == previous) {
                    previous = newNode;
                } else {
                    next = newNode;
                }
            } else {
                throw new IllegalStateException();
            }
        }
    }
}
