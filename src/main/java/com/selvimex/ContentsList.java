package com.selvimex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of generic nodes, referenced by keys.
 * Allows for parent-child relationships.
 * 
 * @param <K> Key
 * @param <V> Data
 */
public class ContentsList<K, V > {

    /**
     * Ordered node container.
     * Can have a parent and multiple children.
     */
    static public class Node<K, V> {
        
        private Node<K, V> mParent;
        private K mKey;
        private V mData;
        private List<Node<K, V>> mChildren;
        
        Node(
                Node<K, V> mParent, 
                K mKey, 
                V mData
                ) {
            this.mParent = mParent;
            this.mKey = mKey;
            this.mData = mData;
            this.mChildren = new ArrayList< Node<K, V> >();
        }

        public K getKey() {
            return mKey;
        }

        public V getData() {
            return mData;
        }

        public Node<K, V> getParent() {
            return mParent;
        }

        public List<Node<K, V>> getChildren() {
            return mChildren;
        }
        
    }

    private Map< K, Node<K, V> > mDataMap;
    private List< Node<K, V> > mList;
    
    public ContentsList() {
        mDataMap = new HashMap< K, Node<K, V> >();
        mList = new ArrayList< Node<K, V> >();
    }
    
    /**
     * Adds a topmost node.
     * @param key
     * @param data
     * @return
     * @throws IllegalArgumentException if key already exists
     */
    public Node<K, V> add(K key, V data) throws IllegalArgumentException {
        return add(null, key, data);
    }

    /**
     * Adds a node with optional parent.
     * @param key
     * @param data
     * @return
     * @throws IllegalArgumentException if key already exists
     */
    public Node<K, V> add(Node<K, V> parent, K key, V data) throws IllegalArgumentException {
        // Keys are unique across the whole tree, not just among siblings, so a child cannot reuse
        // a topmost key.
        if (mDataMap.containsKey(key))
            throw new IllegalArgumentException("Key already exists");
        
        // The parent is not checked for membership in this list; a node from elsewhere is accepted
        // and stored as given.
        Node<K, V> node = new Node<K, V>(parent, key, data);
        if (parent == null) {
            mList.add(node);
        }
        else {
            parent.getChildren().add(node);
        }
        mDataMap.put(key, node);
        return node;
    }

    /**
     * Removes a node associated with key, with respect of
     * parent-child relationships. If no node is found for
     * the given key, silently ignores it.
     * 
     * @param key
     */
    public void remove(K key) {
        // Removing a node removes its children with it, keys and all, so none stays reachable by
        // key through get.
        Node<K, V> node = mDataMap.get(key);
        if (node != null) {
            for (Node<K, V> child : new ArrayList<Node<K, V>>(node.getChildren())) {
                remove(child.getKey());
            }
            Node<K, V> parent = node.getParent();
            if (parent != null) {
                // List.remove uses equals, and Node does not override it, so only this exact node
                // instance is removed.
                parent.getChildren().remove(node);
            }
            else {
                mList.remove(node);
            }
            mDataMap.remove(key);
        }
    }
    
    public void clear() {
        
        // Children are emptied depth first before the top list, so detached Node references held
        // outside no longer reach their subtrees.
        for(Node<K, V> node : mList) {
            clear(node);
        }
        
        mList.clear();
        mDataMap.clear();
    }

    private void clear(Node<K, V> node) {
        List<Node<K, V>> children = node.getChildren();
        
        for(Node<K, V> childNode : children) {
            clear(childNode);
        }
        
        children.clear();
    }
    
    public Node<K, V> get(K key) {
        if (!mDataMap.containsKey(key))
            return null;
        else
            return mDataMap.get(key);
    }

    public V getData(K key) {
        // The null check covers a key stored with a null node, which add never produces; a missing
        // key also yields null.
        if (!mDataMap.containsKey(key) 
                || mDataMap.get(key) == null)
            return null;
        else
            return mDataMap.get(key).getData();
    }
    
    
    /**
     * Node list, in the order they were added. */
    public List< Node<K, V> > getList() {
        // The live internal list is returned, so outside changes to it bypass the key map.
        return mList;
    }
}
