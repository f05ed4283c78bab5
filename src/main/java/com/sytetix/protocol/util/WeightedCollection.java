package com.sytetix.protocol.util;

import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;

/**
 * Data type for containing elements with different weightings (likelihood of being chosen
 * relative to other objects within same collection).
 * @param <E> Element type
 */
public class WeightedCollection<E> {

    private final NavigableMap<Double, E> map = new TreeMap<Double, E>();
    private double total = 0D;
    private final Random random;

    public WeightedCollection(Random randomGenerator) {
        this.random = randomGenerator;
    }

    public WeightedCollection() {
        this(new Random());
    }

    public void add(double weight, E result) {
        // Weights of zero or less are ignored.
        if (weight <= 0) return;
        total += weight;
        // The key is the running total. With weights 2 and 3 the keys are 2.0 and 5.0, so a draw
        // up to 2.0 picks the first element and a larger draw picks the second.
        map.put(total, result);
    }

    public E next() {
        double value = random.nextDouble() * total;
        // nextDouble is below 1, so a ceiling entry always exists once something is added. An
        // empty collection throws NullPointerException.
        return map.ceilingEntry(value).getValue();
    }
}
