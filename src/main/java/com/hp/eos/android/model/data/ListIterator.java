/*
 * Wraps another iterator and converts each element it yields, one at a time, through a map
 * converter.
 */
package com.hp.eos.android.model.data;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

class ListIterator<T> implements Iterator<T> {
	private Iterator<?> inner;
	private Converter<Map<String, ?>, T> converter;
	
	public ListIterator(Iterator<?> inner, Converter<Map<String, ?>, T> converter) {
		this.inner = inner;
		this.converter = converter;
	}
	
	@Override
	public boolean hasNext() {
		return inner.hasNext();
	}

	@Override
	public T next() {
		Object o = inner.next();
		if (o instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, ?> m = (Map<String, ?>) o;
			return converter.convert(m);
		} else {
			// Any element that is not a map, null included, is converted from an empty map
			// instead, so no element is skipped.
			return converter.convert(Collections.<String, Object>emptyMap());
		}
	}

	@Override
	public void remove() {
	}

}
