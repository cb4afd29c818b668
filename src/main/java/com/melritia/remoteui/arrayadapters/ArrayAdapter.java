/*
 * A generic BaseAdapter that keeps its items in one ArrayList and offers add, remove, lookup and
 * sort operations on that list, with each row id equal to its position. Drop-down views reuse
 * getView, which returns null here, so subclasses override getView to supply rows. None of the
 * mutators call notifyDataSetChanged, so callers must refresh any attached list themselves.
 */
package com.melritia.remoteui.arrayadapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArrayAdapter<T> extends BaseAdapter {
	protected ArrayList<T> m_data = new ArrayList<T>();
	
	/**
	 * The given list is adopted, not copied, so later changes by either side are shared; null
	 * keeps the empty list created at the field.
	 */
	public ArrayAdapter(ArrayList<T> data) {
		if (data!=null) {
			m_data=  data;
		}
	}
	
	public void addItem(T item) {
		m_data.add(item);
	}
	
	public void addItemPos(int pos, T item) {
		m_data.add(pos, item);
	}
	
	public void addItemFront(T item) {
		m_data.add(0, item);
	}
	
	public void clear() {
		m_data.clear();
	}
	
	/**
	 * Positions at or past the end are ignored rather than throwing.
	 */
	public void removeItem(int pos) {
		if (pos>=m_data.size()) {
			return;
		}
		m_data.remove(pos);
	}
	
	/**
	 * Drops every item from pos to the end: with five items and pos 2, only items 0 and 1 remain.
	 */
	public void removeFrom(int pos) {
		m_data.subList(pos, m_data.size()).clear();
	}
	
	public void removeItem(T item) {
		m_data.remove(item);
	}

	public int getPosition(T item) {
		return m_data.indexOf(item);
	}
	
	public int getCount() {
		return m_data.size();
	}

	/**
	 * Returns the live backing list, so edits through it change the adapter's contents.
	 */
	public ArrayList<T> getItems() {
		return m_data;
	}

	/**
	 * Positions at or past the end give null.
	 */
	public T getItem(int pos) {
		if (pos>=m_data.size()) {
			return null;
		}
		return m_data.get(pos);
	}

	public void sort(Comparator<T> comparator) {
		Collections.sort(m_data, comparator);
	}
	
	public long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent ) {
		return null;
	}
	
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
