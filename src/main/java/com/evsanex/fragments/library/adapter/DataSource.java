/*
 * Base for the list's sections. Each section owns a list of items, creates and binds its own row
 * holders, and tells registered observers when its data changes, either as a whole or as an
 * appended range. Subclasses that show one fixed row override getItemCount instead of using the
 * list. isHeader and supportGestures let the caller treat sections differently.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.database.Observable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DataSource<D, VH extends BaseViewHolder<D>> {

    protected final Context context;
    protected final LayoutInflater inflater;

    private final List<D> items;

    /**
     * Each source keeps its own observers, and every notify call is delivered to all of them.
     */
    private final DataSourceObservable observable = new DataSourceObservable();

    public DataSource(Context context) {
        this(context, new ArrayList<D>());
    }

    public DataSource(Context context, List<D> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The given list is used directly as the backing list, so a caller's later changes to it
        // show here without notifying observers.
        this.items = items;
    }

    public int getItemCount() {
        return items.size();
    }

    public void addItem(D item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addItems(Collection<D> newItems) {
        // The insert start is the old size, e.g. 5 items plus 3 new reports an insert at position
        // 5 of 3 items.
        int insertPosition = items.size();
        items.addAll(newItems);
        notifyDataSetInserted(insertPosition, newItems.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public D getItem(int position) {
        // ArrayList.get throws for a position outside 0 to size minus 1.
        return items.get(position);
    }

    public void notifyDataSetChanged() {
        observable.notifyDataSetChanged();
    }

    public void notifyDataSetInserted(int position, int count) {
        observable.notifyDataSetInserted(position, count);
    }

    public void registerDataSetObserver(DataSourceObserver dataSourceObserver) {
        observable.registerObserver(dataSourceObserver);
    }

    public void unRegisterDataSetObserver(DataSourceObserver dataSourceObserver) {
        observable.unregisterObserver(dataSourceObserver);
    }

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public void onBindViewHolder(VH holder, int position) {
        // Sets item directly and also passes it through bind, so holders see it whether or not
        // they override bind.
        holder.item = getItem(position);
        holder.bind(getItem(position));
    }

    public String getSectionTitle(int position) {
        return "";
    }

    boolean supportGestures() {
        return false;
    }

    public interface DataSourceObserver {

        void onDataSetChanged();

        void onDataInserted(int positionStart, int itemCount);

    }

    /**
     * mObservers is the list kept by android.database.Observable, whose registerObserver rejects
     * null and duplicate observers.
     */
    private static class DataSourceObservable extends Observable<DataSourceObserver> {

        public void notifyDataSetChanged() {
            for (DataSourceObserver observer : mObservers) {
                observer.onDataSetChanged();
            }
        }

        public void notifyDataSetInserted(int position, int count) {
            for (DataSourceObserver observer : mObservers) {
                observer.onDataInserted(position, count);
            }
        }

    }

    public abstract boolean isHeader();
}
