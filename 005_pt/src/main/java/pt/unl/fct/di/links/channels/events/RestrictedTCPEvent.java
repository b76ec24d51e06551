/*
 * Base channel event that only forwards a short event id upward.
 */
package pt.unl.fct.di.links.channels.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;

public class RestrictedTCPEvent extends ChannelEvent {
    public RestrictedTCPEvent(short id) {
        super(id);
    }
}
