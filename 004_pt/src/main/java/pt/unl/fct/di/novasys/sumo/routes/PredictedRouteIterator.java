package pt.unl.fct.di.novasys.sumo.routes;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Cursor over a route list. Unlike java.util.Iterator, it can also hand out batches and can be
 * rewound with reset.
 */
public class PredictedRouteIterator {

    private static final int INITIAL_INDEX = 0;
    private static final int MIN_COUNT = 1;

    private final List<RouteInfo> predictedRoute;
    private int currentIndex;

    public PredictedRouteIterator(final List<RouteInfo> predictedRoute) {
        this.predictedRoute = predictedRoute;
        this.currentIndex = INITIAL_INDEX;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean hasNext() {
        return currentIndex < predictedRoute.size();
    }

    public RouteInfo next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more elements in the predicted route.");
        }
        // Returns the element at the current index, then advances past it.
        return predictedRoute.get(currentIndex++);
    }

    /**
     * Returns up to count elements; the last batch may be shorter. Example: size 5, index 3, count
     * 4 returns elements 3 and 4 and leaves the index at 5. The result is a subList view of the
     * route list, not a copy.
     */
    public List<RouteInfo> next(final int count) {
        if (count < MIN_COUNT) {
            throw new IllegalArgumentException("Count must be at least 1.");
        }
        if (!hasNext()) {
            throw new NoSuchElementException("No more elements in the predicted route.");
        }

        // Calculate the end index ensuring it doesn't exceed the list size
        final int endIndex = Math.min(currentIndex + count, predictedRoute.size());

        // Get the sublist from the current index to the calculated end index
        final List<RouteInfo> subList = predictedRoute.subList(currentIndex, endIndex);

        // Update the index to the end of the sublist
        currentIndex = endIndex;

        return subList;
    }

    public void reset() {
        currentIndex = INITIAL_INDEX;
    }

}
