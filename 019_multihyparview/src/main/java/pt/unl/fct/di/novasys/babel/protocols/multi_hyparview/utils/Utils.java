package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Utils {

    /**
     * Returns a new mutable set with min(n, size) distinct elements of the collection, picked at
     * random; empty when n is zero or negative.
     */
    public static <T> Set<T> sample(int n, Collection<? extends T> collection, Random rnd) {
        Set<T> result = new HashSet<>();
        if (n <= 0 || collection.isEmpty())
            return result;
        if (n >= collection.size()) {
            result.addAll(collection);
            return result;
        }
        List<T> list = new ArrayList<>(collection);
        Collections.shuffle(list, rnd);
        result.addAll(list.subList(0, n));
        return result;
    }
}
