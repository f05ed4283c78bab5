package com.sytetix.protocol.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtil {

	public static interface Predicate<T> {
		/**
		 * Tests an item of a collection.  What a match means depends on the caller: {@link #select} keeps
		 * matching items, {@link #removeIf} removes them.
		 *
		 * @param t item that is being inspected.
		 * @return true if the item matches.
		 */
		boolean apply(T t);
	}

	public static interface Transformer<I, O> {
		/**
		 * Allows you to convert an item in a collection to anything else.  For example if you wanted to know information
		 * about an object you could convert each object in the collection to their hashCode's as a list of Integers.
		 *
		 * @param i item that is being inspected.
		 * @return new representation of i.
		 */
		O transform(I i);
	}

	public static class HashCodeComparator implements Comparator<Object> {

		public int compare(Object o1, Object o2) {
			Integer hashCode1 = null;
			Integer hashCode2 = null;
			if (o1 != null && o2 != null) {
				hashCode1 = o1.hashCode();
				hashCode2 = o2.hashCode();
				return hashCode1.compareTo(hashCode2);
			} else if (o1 == null && o2 != null) {
				return 1;
			} else if (o1 != null) {
				// implies o2 == null
				return -1;
			}

			// both o1 and o2 are null
			return 0;
		}
	}

	/**
	 * Extracts information from a map in a safe manner making sure the key exists or else throws an exception.
	 *
	 * @param jsonObject the map that is being inspected.
	 * @param key the key trying to extract from the map.
	 * @param exceptionMessage the message to present if the key doesn't exist.
	 * @param <K> the key type in the map.
	 * @param <V> the value type in the maps.
	 * @return value for the key.
	 */
	public static <K,V> V get(Map<K,V> jsonObject, K key, String exceptionMessage) {
		if (!jsonObject.containsKey(key)) {
			throw new RuntimeException(exceptionMessage);
		}
		return jsonObject.get(key);
	}

	public static <T> List<T> getCopy(List<T> toCopy) {
		return new ArrayList<T>(toCopy);
	}

	public static <T> Set<T> getSetCopy(Set<T> toCopy) {
		return new HashSet<T>(toCopy);
	}

	/**
	 * Converts an object into a list.  If the object is null then the list returned will be empty.
	 */
	public static <T> List<T> toList(T t) {
		List<T> list = new ArrayList<T>();
		if (t != null) {
            list.add(t);
        }
		return list;
	}

	public static List<String> csvLineToList(String csvLine) {
		String[] split = csvLine.split(",");
		List<String> list = new ArrayList<String>();
		for (String element : split) {
			list.add(element.trim());
		}
		return list;
	}

	public static <T> boolean isNullOrEmpty(Collection<T> collection) {
		if (collection == null || collection.isEmpty()) {
            return true;
        }
		return false;
	}

	public static <T> boolean containsOnlyElement(Collection<T> collection, T element) {
		return (collection.size() == 1 && collection.iterator().next().equals(element));
	}

	public static <T> List<T> safeList(List<T> list) {
		return list == null ? new ArrayList<T>() : list;
	}

	public static <T> Set<T> safeSet(Set<T> set) {
		return set == null ? new HashSet<T>() : set;
	}

	public static <T> Set<T> safeSet(List<T> list) {
		return list == null ? new HashSet<T>() : new HashSet<T>(list);
	}

	public static <T> List<T> select(Collection<T> collection, Predicate<T> predicate) {
		List<T> filtered = new ArrayList<T>();
		for (T t : collection) {
		    if (predicate.apply(t)) {
		        filtered.add(t);
		    }
		}
		return filtered;
	}

	public static <I, O> List<O> transform(Collection<I> collection, Transformer<I, O> transformer) {
		List<O> transformed = new ArrayList<O>();
		for (I i : collection) {
			O o = transformer.transform(i);
			if (o != null) {
				transformed.add(o);
			}
		}
		return transformed;
	}

	/**
	 * Returns the element of the list that equals the given item.
	 *
	 * @param list to select from.
	 * @param check item to look for in the list.
	 * @return the equal element from the list, null if there is none.
	 */
	public static <T> T getFromList(List<T> list, T check) {
		int index = list.indexOf(check);
		return index > -1 ? list.get(index) : null;
	}

	public static <T> T getFromSet(Set<T> set, T check) {
		for (T t : set) {
		    if (t.equals(check)) {
		        return t;
		    }
		}
		return null;
	}

	public static <T> Set<T> overlaySets(Set<T> set1, Set<T> set2) {
		Set<T> both = new HashSet<T>();
		both.addAll(safeSet(set1));
		both.addAll(safeSet(set2));

		return both;
	}

	public static <T, C extends T> void replaceAllOccurrencesOf(Collection<T> toClear, Collection<C> replacement) {
		if (toClear != null && replacement != null) {
			toClear.removeAll(replacement);
			toClear.addAll(replacement);
		}
	}

	public static String toString(Object[] array, String separator) {
		return toString(Arrays.asList(array), separator);
	}

	public static String toString(Collection<?> c, String separator) {
		String s = "";
		for (Object o : c) {
		    s += o.toString() + separator;
		}

		if (s.isEmpty()) {
			return s;
		}
		return s.substring(0,s.length()-separator.length());
	}

	public static <T> boolean areListsEqual(List<T> left, List<T> right){
		if (left == null) {
		    return right == null;
		}
		return left.equals(right);
	}

	public static <T> boolean areSetsEqual(Set<T> left, Set<T> right){
		if (left == null) {
            return right == null;
        }
		return left.equals(right);
	}

	/**
	 * Allows you to add items into a map that pretends to be a multimap.
	 *
	 * @param map map to add to.
	 * @param key key to add a value for.
	 * @param value value to add.
	 * @param <K> key type.
	 * @param <V> value type.
	 */
	static public <K,V> void putInListMap(Map<K,List<V>> map, K key, V value){
		List<V> list;
		if (!map.containsKey(key)){
			list = new ArrayList<V>();
			map.put(key, list);
		}
		else list = map.get(key);
		list.add(value);
	}

	/**
	 * Removes from a collection every item that the predicate matches.
	 *
	 * @param col collection to inspect.
	 * @param predicate matches the items to remove.
	 * @param <T> item being inspected.
	 * @return collection passed into the method without the matching items, or null if either argument is null.
	 */
	public static <T> Collection<T> removeIf(Collection<T> col, Predicate<T> predicate){
		if (col == null || predicate == null){
			return null;
		}
		Iterator<T> iterator = col.iterator();
		while (iterator.hasNext()){
			T t = iterator.next();
			if (predicate.apply(t)){
				iterator.remove();
			}
		}
		return col;
	}
}
