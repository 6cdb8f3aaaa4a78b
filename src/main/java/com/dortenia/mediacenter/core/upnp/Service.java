package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.core.upnp.event.Subscriber;
import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.ParserException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service of a device: its entry in the device description and its SCPD. On a device it holds
 * the state variable values, the control that answers its actions and its event subscribers; on a
 * control point it loads the SCPD from the device when first asked and keeps the subscription id.
 */
public class Service {
    private final Device device;

    private final Node serviceNode;

    private Node scpdNode;

    private final List<StateVariable> stateVariables = new ArrayList<StateVariable>();

    private IServiceControl serviceControl;

    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<Subscriber>();

    private ExecutorService eventSender;

    private volatile String sid;

    public Service(Device device, Node serviceNode) {
        this.device = device;
        this.serviceNode = serviceNode;
    }

    public Device getDevice() {
        return device;
    }

    public String getServiceType() {
        return serviceNode.getNodeValue("serviceType");
    }

    public String getServiceID() {
        return serviceNode.getNodeValue("serviceId");
    }

    public String getSCPDURL() {
        return serviceNode.getNodeValue("SCPDURL");
    }

    public String getControlURL() {
        return serviceNode.getNodeValue("controlURL");
    }

    public String getEventSubURL() {
        return serviceNode.getNodeValue("eventSubURL");
    }

    public void loadSCPD(String scpd) throws InvalidDescriptionException {
        try {
            setSCPDNode(UPnP.getXMLParser().parse(scpd));
        } catch (ParserException e) {
            throw new InvalidDescriptionException(e);
        }
    }

    private synchronized void setSCPDNode(Node node) {
        scpdNode = node;
        stateVariables.clear();
        Node table = node.getNode("serviceStateTable");
        for (int i = 0; table != null && i < table.getNNodes(); i++) {
            stateVariables.add(new StateVariable(this, table.getNode(i)));
        }
    }

    /**
     * A device found on the network has its SCPD fetched the first time it is needed. Null when
     * it cannot be had.
     */
    public synchronized Node getSCPDNode() {
        if (scpdNode == null && device.isRemote()) {
            try {
                setSCPDNode(UPnP.getXMLParser().parse(new URL(device.getAbsoluteURL(getSCPDURL()))));
            } catch (Exception e) {
                return null;
            }
        }
        return scpdNode;
    }

    public List<Action> getActionList() {
        List<Action> actions = new ArrayList<Action>();
        Node scpd = getSCPDNode();
        Node list = scpd == null ? null : scpd.getNode("actionList");
        for (int i = 0; list != null && i < list.getNNodes(); i++) {
            actions.add(new Action(this, list.getNode(i)));
        }
        return actions;
    }

    /**
     * A new Action for each call, so concurrent calls keep their own argument values.
     */
    public Action getAction(String name) {
        for (Action action : getActionList()) {
            if (action.getName().equals(name)) {
                return action;
            }
        }
        return null;
    }

    public synchronized List<StateVariable> getStateVariables() {
        getSCPDNode();
        return new ArrayList<StateVariable>(stateVariables);
    }

    public StateVariable getStateVariable(String name) {
        for (StateVariable stateVariable : getStateVariables()) {
            if (stateVariable.getName().equals(name)) {
                return stateVariable;
            }
        }
        return null;
    }

    public IServiceControl getServiceControl() {
        return serviceControl;
    }

    public void setServiceControl(IServiceControl serviceControl) {
        this.serviceControl = serviceControl;
    }

    // Control point side: the subscription to this service.

    public String getSID() {
        return sid;
    }

    public void setSID(String sid) {
        this.sid = sid;
    }

    // Device side: the subscribers and their events.

    public Subscriber getSubscriber(String sid) {
        for (Subscriber subscriber : subscribers) {
            if (subscriber.getSID().equals(sid)) {
                return subscriber;
            }
        }
        return null;
    }

    public void removeSubscriber(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public void removeAllSubscribers() {
        subscribers.clear();
    }

    /**
     * Adds a subscriber and sends it the initial event with every evented variable, after each
     * variable's listener has had the chance to refresh it.
     */
    public void addSubscriber(final Subscriber subscriber) {
        for (StateVariable stateVariable : getStateVariables()) {
            if (stateVariable.isSendEvents() && stateVariable.getEventListener() != null) {
                stateVariable.getEventListener().eventNewSubscriptionRecieved(stateVariable);
            }
        }
        final List<String[]> properties = new ArrayList<String[]>();
        for (StateVariable stateVariable : getStateVariables()) {
            if (stateVariable.isSendEvents()) {
                properties.add(new String[] { stateVariable.getName(), stateVariable.getValue() });
            }
        }
        subscribers.add(subscriber);
        sendEvent(new Runnable() {
            @Override
            public void run() {
                subscriber.notify(properties.toArray(new String[0][]));
            }
        });
    }

    /**
     * Sends the variable's new value to every subscriber that has not expired, in order.
     */
    void notify(StateVariable stateVariable) {
        final String[][] property = { { stateVariable.getName(), stateVariable.getValue() } };
        for (final Subscriber subscriber : subscribers) {
            if (subscriber.isExpired()) {
                subscribers.remove(subscriber);
                continue;
            }
            sendEvent(new Runnable() {
                @Override
                public void run() {
                    subscriber.notify(property);
                }
            });
        }
    }

    private synchronized void sendEvent(Runnable event) {
        if (eventSender == null) {
            eventSender = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "UPnP events");
                thread.setDaemon(true);
                return thread;
            });
        }
        eventSender.execute(event);
    }
}
