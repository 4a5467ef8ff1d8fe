/*
 * Adapts a list so that each new iterator walks it through ListIterator, converting every element
 * with the stored map converter as it is reached.
 */
package com.hp.eos.android.model.data;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ListIterable<T> implements Iterable<T>{
	private Converter<Map<String, ?>, T> converter;
	private List<?> data;
	
	public ListIterable(List<?> data, Converter<Map<String, ?>, T> converter) {
		this.data = data;
		this.converter = converter;
	}
	
	@Override
	public Iterator<T> iterator() {
		return new ListIterator<T>(data.iterator(), converter);
	}
}
