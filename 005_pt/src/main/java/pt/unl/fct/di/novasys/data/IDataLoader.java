/*
 * Contract for a loader that prepares external data through one no-argument call.
 */
package pt.unl.fct.di.novasys.data;

public interface IDataLoader {
    void loadData();
}
