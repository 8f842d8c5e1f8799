/*
 * Puts a separator slot before every item of a wrapped list adapter, doubling the count: even
 * positions are separators and odd position i shows wrapped item i/2. Observers, stable ids and
 * emptiness come from the wrapped adapter.
 */
package com.brisalio.component;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class SeparatorAdapter implements WrapperListAdapter
{
	public interface ISeparatorDelegate
	{
		Object getSeparatorId(int sepIndex);
		
		View getSeparatorView(int sepIndex, Object sepId, View convert, ViewGroup parent);
	}
	
	private ListAdapter adapter;
	private ISeparatorDelegate delegate;
	
	public SeparatorAdapter(ListAdapter adapter, ISeparatorDelegate delegate)
	{
		this.adapter = adapter;
		this.delegate = delegate;
	}
	
	@Override public void registerDataSetObserver(DataSetObserver observer)
	{
		adapter.registerDataSetObserver(observer);
	}

	@Override public void unregisterDataSetObserver(DataSetObserver observer)
	{
		adapter.unregisterDataSetObserver(observer);
	}

	@Override public int getCount()
	{
		return 2 * adapter.getCount();
	}

	@Override public Object getItem(int index)
	{
		return index % 2 == 0 ? delegate.getSeparatorId(index / 2) : adapter.getItem(index / 2);
	}

	@Override public long getItemId(int index)
	{
		// Separators get -1 - index, so position 4 gets -5 and no two separators share an id.
		return index % 2 == 1 ? adapter.getItemId(index / 2) : -1 - index;
	}

	@Override public boolean hasStableIds()
	{
		return adapter.hasStableIds();
	}

	@Override public View getView(int index, View convert, ViewGroup parent)
	{
		View view;
		
		if (index % 2 == 0)
		{
			int sepIndex = index / 2;
			Object sepId = delegate.getSeparatorId(sepIndex);
			boolean hasSep = sepId != null;
			
			// A separator shows only when its id is non-null and differs from the previous one;
			// ids "A","A","B" show A at 0, an empty View at 2, B at 4. Separator views never reuse
			// the convert view.
			if (hasSep && sepIndex > 0)
			{
				//don't show separator if we match the previous
				Object sepIdPrev = delegate.getSeparatorId(sepIndex - 1);
				hasSep = sepIdPrev == null || !sepIdPrev.equals(sepId);
			}
			
			view = hasSep ? delegate.getSeparatorView(sepIndex, sepId, null, parent) : new View(parent.getContext());
		}
		else
		{
			view = adapter.getView(index / 2, convert, parent);
		}
		
		return view;
	}

	@Override public int getItemViewType(int index)
	{
		// Type 0 is reserved for separators and wrapped types shift up by one, matching the extra
		// type in getViewTypeCount.
		return index % 2 == 0 ? 0 : adapter.getItemViewType(index / 2) + 1;
	}

	@Override public int getViewTypeCount()
	{
		return adapter.getViewTypeCount() + 1;
	}

	@Override public boolean isEmpty()
	{
		return adapter.isEmpty();
	}

	@Override public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override public boolean isEnabled(int index)
	{
		return index % 2 == 0 ? false : adapter.isEnabled(index / 2);
	}

	@Override public ListAdapter getWrappedAdapter()
	{
		return adapter;
	}
}
