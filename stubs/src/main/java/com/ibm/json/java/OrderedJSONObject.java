/*
 * Stand-in for the JSON4J library (com.ibm.json.java), written from the callers in this
 * repository: a JSONObject that keeps its keys in insertion order.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrderedJSONObject extends JSONObject {

	private static final long serialVersionUID = 1L;

	private final List<Object> order = new ArrayList<Object>();

	public static OrderedJSONObject parse(String str) throws IOException {
		return parse(new StringReader(str));
	}

	public static OrderedJSONObject parse(InputStream is) throws IOException {
		return parse(new java.io.InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8));
	}

	public static OrderedJSONObject parse(Reader reader) throws IOException {
		return (OrderedJSONObject) object(JSON.read(reader, true));
	}

	/**
	 * This stub takes a key and a value of any type; the JSON4J class throws
	 * IllegalArgumentException for a key that is not a String or a value that is not a JSON type.
	 */
	public Object put(Object key, Object value) {
		if (!containsKey(key)) {
			order.add(key);
		}
		return super.put(key, value);
	}

	public void putAll(Map map) {
		for (Object e : map.entrySet()) {
			put(((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
		}
	}

	public Object remove(Object key) {
		order.remove(key);
		return super.remove(key);
	}

	public void clear() {
		order.clear();
		super.clear();
	}

	public Set keySet() {
		return new AbstractSet() {
			public Iterator iterator() {
				return new OrderIterator(false);
			}

			public int size() {
				return order.size();
			}
		};
	}

	public Set entrySet() {
		return new AbstractSet() {
			public Iterator iterator() {
				return new OrderIterator(true);
			}

			public int size() {
				return order.size();
			}
		};
	}

	public Collection values() {
		List<Object> values = new ArrayList<Object>();
		for (Object key : order) {
			values.add(get(key));
		}
		return values;
	}

	/** Walks the keys (or entries) in insertion order; remove() removes from the object. */
	private class OrderIterator implements Iterator {
		private final boolean entries;
		private int next = 0;

		OrderIterator(boolean entries) {
			this.entries = entries;
		}

		public boolean hasNext() {
			return next < order.size();
		}

		public Object next() {
			final Object key = order.get(next++);
			if (!entries) {
				return key;
			}
			return new Map.Entry() {
				public Object getKey() {
					return key;
				}

				public Object getValue() {
					return get(key);
				}

				public Object setValue(Object value) {
					return put(key, value);
				}
			};
		}

		public void remove() {
			OrderedJSONObject.super.remove(order.remove(--next));
		}
	}
}
