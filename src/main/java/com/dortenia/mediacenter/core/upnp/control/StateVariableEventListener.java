package com.dortenia.mediacenter.core.upnp.control;

import com.dortenia.mediacenter.core.upnp.StateVariable;

/**
 * Told before the initial event of a new subscription is sent, so the variable can be refreshed.
 */
public interface StateVariableEventListener {
    boolean eventNewSubscriptionRecieved(StateVariable stateVariable);
}
