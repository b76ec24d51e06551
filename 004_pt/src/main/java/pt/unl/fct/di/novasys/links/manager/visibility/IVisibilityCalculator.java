/*
 * Decides whether one host's messages can reach another host.
 */
package pt.unl.fct.di.novasys.links.manager.visibility;

import pt.unl.fct.di.novasys.network.data.Host;

public interface IVisibilityCalculator {
    boolean canCommunicate(Host sender, Host receiver);
}
