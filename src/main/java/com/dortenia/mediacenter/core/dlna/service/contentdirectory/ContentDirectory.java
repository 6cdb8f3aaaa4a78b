/*
 * Answers ContentDirectory control actions on the server side. actionControlReceived dispatches by
 * action name. Browse and Search gather nodes, then setResult sorts, pages and filters them into a
 * DIDL-Lite Result. initialize must run before start, because it builds the policies and selects
 * the active one that start, stop and every lookup go through. Object and transfer IDs, the
 * path-to-ID map and SystemUpdateID are shared by all actions, so they are kept in concurrent or
 * lock-guarded fields.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.dao.TempNewFileDao;
import com.dortenia.mediacenter.core.dlna.service.AbstractService;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.action.CreateObjectAction;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.action.DestroyObjectAction;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.action.ExportResourceAction;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.action.GetTransferProgressAction;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.action.ImportResourceAction;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.action.StopTransferResourceAction;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file.FileDirectoryNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentProperty;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.DIDLLite;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.SortCap;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.sort.DCDateSortCap;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.sort.DCTitleSortCap;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.sort.UPnPClassSortCap;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy.CustomDirectoryPolicy;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy.MediaStoreMetaRetriever;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy.MediaStorePolicy;
import com.dortenia.mediacenter.core.net.HostInterface;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.core.util.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ContentDirectory service. Browse, Search and the capability and update ID queries are
 * answered from the tree of the active content policy ("A" shared directories, "B" the media
 * store); the object and transfer actions are handed to their action classes. Item content is
 * exported, and imported, at CONTENT_PATH?id=<object ID> on the device's HTTP server.
 */
public class ContentDirectory extends AbstractService {
    public static final String CONTENT_PATH = "/content";

    /**
     * The container that CreateObject maps DLNA.ORG_AnyContainer to: the upload save path.
     */
    public static final String UPLOAD_CONTAINER_ID = "-99";

    /**
     * The properties advertised for search; parseSearchCriteria itself accepts any property name.
     */
    public static final String SEARCH_CAPABILITIES = "upnp:class,dc:title";

    /**
     * Each match skips leading whitespace and then takes one token. A token is a parenthesis, a
     * double-quoted string in which a backslash escapes the next character, or a run with no
     * whitespace, parentheses or quotes. For example, upnp:class derivedfrom "object.item" gives
     * three tokens.
     */
    private static final Pattern SEARCH_TOKEN = Pattern.compile("\\s*(\\(|\\)|\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s()\"]+)");

    /**
     * The list order sets the order of SortCapabilities, and createComparator looks up caps here
     * by their type.
     */
    private final List<SortCap> sortCaps = Arrays.<SortCap>asList(new DCTitleSortCap(), new DCDateSortCap(),
            new UPnPClassSortCap());

    /**
     * Keyed by the ID each policy reports itself; filled once in initialize.
     */
    private final Map<String, ContentServicePolicy> policies = new HashMap<String, ContentServicePolicy>();

    /**
     * Volatile because start, stop and findContentNodeByID read it without the lock that
     * setContentServicePolicy holds while it swaps the policy.
     */
    private volatile ContentServicePolicy policy;

    /**
     * Maps an absolute path to its object ID, so a path keeps one ID for the life of this service.
     */
    private final Map<String, String> pathIDs = new ConcurrentHashMap<String, String>();

    /**
     * Starts at 0; incrementAndGet makes "1" the first ID handed out.
     */
    private final AtomicInteger lastObjectID = new AtomicInteger();

    /**
     * Separate from the object IDs; the first transfer gets 1.
     */
    private final AtomicInteger lastTransferID = new AtomicInteger();

    /**
     * Read and written only by the synchronized getter and updater, apart from its first
     * publication in initializeStateVariables.
     */
    private int systemUpdateID;

    private MediaMetaRetriever mediaMetaRetriever;

    private TempNewFileDao uploadNewFileDao;

    /**
     * The fallback tree searched by findContentNodeByID when the active policy has no node with
     * the ID.
     */
    private ContentNode uploadContainer;

    /**
     * Loads the SCPD, then builds what needs the device's context: the policies, the metadata
     * retriever, the record of created objects and the upload container.
     */
    @Override
    public void initialize(Service service) throws InvalidDescriptionException {
        // super.initialize calls initializeStateVariables before the lines below run. That method
        // therefore uses only sortCaps and systemUpdateID, which field initializers have already
        // set.
        super.initialize(service);
        // getContext goes through the device, which super.initialize has just set, so these steps
        // must come after it.
        mediaMetaRetriever = new MediaStoreMetaRetriever(getContext());
        uploadNewFileDao = new TempNewFileDao(getContext());
        for (ContentServicePolicy contentServicePolicy : new ContentServicePolicy[] {
                new CustomDirectoryPolicy(this), new MediaStorePolicy(this) }) {
            policies.put(contentServicePolicy.getContentServicePolicyID(), contentServicePolicy);
        }
        // Policy "A" is the default, and start, stop and findContentNodeByID all depend on this
        // field being set.
        policy = policies.get("A");
        uploadContainer = new FileDirectoryNode(this, "upload");
        uploadContainer.setID(UPLOAD_CONTAINER_ID);
        // Restricted 0 marks the upload container as writable, so CreateObject can place new
        // objects in it.
        uploadContainer.setRestricted(0);
    }

    @Override
    public void initializeStateVariables() {
        // The types are joined with commas in list order, with no leading or trailing comma.
        StringBuilder sortCapabilities = new StringBuilder();
        for (SortCap sortCap : sortCaps) {
            sortCapabilities.append(sortCapabilities.length() > 0 ? "," : "").append(sortCap.getType());
        }
        setStateVariable("SortCapabilities", sortCapabilities.toString());
        setStateVariable("SearchCapabilities", SEARCH_CAPABILITIES);
        setStateVariable("SystemUpdateID", systemUpdateID);
        // Empty means no transfers are in progress.
        setStateVariable("TransferIDs", "");
    }

    @Override
    public boolean actionControlReceived(ActionRequest request, Action action) {
        // Names are matched exactly. Any other name falls to the base service, which sets 401
        // Invalid Action and returns false.
        String name = action.getName();
        if ("Browse".equals(name)) {
            return browse(action);
        } else if ("Search".equals(name)) {
            return search(action);
        } else if ("GetSearchCapabilities".equals(name)) {
            // Each capability query copies the related state variable into the named output
            // argument.
            return action.setArgumentValueFromRelatedStateVariable("SearchCaps");
        } else if ("GetSortCapabilities".equals(name)) {
            return action.setArgumentValueFromRelatedStateVariable("SortCaps");
        } else if ("GetSystemUpdateID".equals(name)) {
            return action.setArgumentValueFromRelatedStateVariable("Id");
        } else if ("CreateObject".equals(name)) {
            // A fresh action object handles each call and is given this service to work with.
            return new CreateObjectAction(action).actionControlReceived(request, this);
        } else if ("DestroyObject".equals(name)) {
            return new DestroyObjectAction(action).actionControlReceived(request, this);
        } else if ("ImportResource".equals(name)) {
            return new ImportResourceAction(action).actionControlReceived(request, this);
        } else if ("ExportResource".equals(name)) {
            return new ExportResourceAction(action).actionControlReceived(request, this);
        } else if ("GetTransferProgress".equals(name)) {
            return new GetTransferProgressAction(action).actionControlReceived(request, this);
        } else if ("StopTransferResource".equals(name)) {
            return new StopTransferResourceAction(action).actionControlReceived(request, this);
        }
        return super.actionControlReceived(request, action);
    }

    private boolean browse(Action action) {
        ContentNode node = findContentNodeByID(action.getArgumentValue("ObjectID"));
        if (node == null) {
            action.setStatus(701, "No such object");
            return false;
        }
        List<ContentNode> nodes = new ArrayList<ContentNode>();
        String browseFlag = action.getArgumentValue("BrowseFlag");
        // BrowseMetadata returns the node itself and BrowseDirectChildren its immediate children.
        // Any other flag, null included, is answered with 402.
        if ("BrowseMetadata".equals(browseFlag)) {
            nodes.add(node);
        } else if ("BrowseDirectChildren".equals(browseFlag)) {
            for (int i = 0; i < node.getNNodes(); i++) {
                nodes.add(node.getContentNode(i));
            }
        } else {
            action.setStatus(402, "Invalid Args");
            return false;
        }
        // Both browse modes share the sorting, paging and filtering in setResult.
        return setResult(action, nodes);
    }

    /**
     * Searches the descendants of the container.
     */
    private boolean search(Action action) {
        ContentNode container = findContentNodeByID(action.getArgumentValue("ContainerID"));
        if (container == null) {
            action.setStatus(710, "No such container");
            return false;
        }
        // A truncated criteria string makes the parser read past its token list. The out-of-bounds
        // exception that follows is a RuntimeException too, so it is also answered with 708.
        Predicate<ContentNode> criteria;
        try {
            criteria = parseSearchCriteria(action.getArgumentValue("SearchCriteria"));
        } catch (RuntimeException e) {
            action.setStatus(708, "Unsupported or invalid search criteria");
            return false;
        }
        List<ContentNode> nodes = new ArrayList<ContentNode>();
        // Only descendants are tested, so the container itself is never part of the result.
        collect(container, criteria, nodes);
        return setResult(action, nodes);
    }

    /**
     * An empty container is looked up by its ID, as Browse does, since a policy may fill it only
     * then.
     */
    private void collect(ContentNode parent, Predicate<ContentNode> criteria, List<ContentNode> nodes) {
        // Depth first: a matching node is added before any of its descendants.
        for (int i = 0; i < parent.getNNodes(); i++) {
            ContentNode node = parent.getContentNode(i);
            if (criteria.test(node)) {
                nodes.add(node);
            }
            // If the lookup finds nothing, the node itself is searched, and with no children it
            // adds nothing.
            ContentNode found = node.isContainerNode() && node.getNNodes() == 0
                    ? findContentNodeByID(node.getID()) : null;
            collect(found != null ? found : node, criteria, nodes);
        }
    }

    /**
     * Sorts the nodes, takes the requested page and sets the output arguments.
     */
    private boolean setResult(Action action, List<ContentNode> nodes) {
        // The sort criteria are checked first, so an unknown property fails with 709 before any
        // paging.
        Comparator<ContentNode> comparator = createComparator(action.getArgumentValue("SortCriteria"));
        if (comparator == null) {
            action.setStatus(709, "Unsupported or invalid sort criteria");
            return false;
        }
        nodes.sort(comparator);
        int total = nodes.size();
        // The start is clamped to the match count: StartingIndex 50 with 20 matches gives from 20
        // and an empty page.
        int from = Math.min(action.getArgument("StartingIndex").getIntegerValue(), total);
        // The sum below is done in long, so a huge count cannot overflow. With from 10, count
        // Integer.MAX_VALUE and 25 matches, to is 25.
        int count = action.getArgument("RequestedCount").getIntegerValue();
        // 0 asks for all the rest
        int to = count == 0 ? total : (int) Math.min(total, (long) from + count);
        DIDLLite didlLite = new DIDLLite();
        // subList is a view of the sorted list, and each node in the page passes through the
        // Filter argument.
        for (ContentNode node : nodes.subList(from, to)) {
            didlLite.addContentNode(filter(node, action.getArgumentValue("Filter")));
        }
        action.setArgumentValue("Result", didlLite.toString());
        // For 25 matches, StartingIndex 20 and RequestedCount 10, from is 20 and to is 25, so
        // NumberReturned is 5 and TotalMatches is 25.
        action.setArgumentValue("NumberReturned", to - from);
        action.setArgumentValue("TotalMatches", total);
        action.setArgumentValue("UpdateID", getSystemUpdateID());
        return true;
    }

    /**
     * "+dc:title,-dc:date" as a comparator of the registered SortCaps; null for a property none
     * of them sorts.
     */
    private Comparator<ContentNode> createComparator(String sortCriteria) {
        // The neutral comparator keeps the collection order when there are no criteria, because
        // List.sort is stable.
        Comparator<ContentNode> comparator = (first, second) -> 0;
        // Empty entries such as those in "+dc:title,," are skipped.
        for (String criterion : sortCriteria == null ? new String[0] : sortCriteria.split(",")) {
            criterion = criterion.trim();
            if (criterion.length() == 0) {
                continue;
            }
            // "-" sorts descending, while "+" or no sign sorts ascending; the sign is stripped
            // before the cap lookup.
            boolean descending = criterion.startsWith("-");
            String type = descending || criterion.startsWith("+") ? criterion.substring(1) : criterion;
            SortCap sortCap = null;
            // There is no break, so if two caps share a type, the last one wins.
            for (SortCap cap : sortCaps) {
                if (cap.getType().equals(type)) {
                    sortCap = cap;
                }
            }
            if (sortCap == null) {
                return null;
            }
            Comparator<ContentNode> byCap = sortCap::compare;
            // thenComparing makes each later criterion break the ties of the earlier ones.
            comparator = comparator.thenComparing(descending ? byCap.reversed() : byCap);
        }
        return comparator;
    }

    /**
     * The node with only the properties the filter names (dc:title and upnp:class always; "res"
     * also for "res@size" ...); the node itself for "*".
     */
    private static ContentNode filter(ContentNode node, String filter) {
        // Commas may have whitespace around them, and null counts as "*". An empty Filter keeps
        // only dc:title and upnp:class.
        List<String> names = Arrays.asList((filter == null ? "*" : filter).split("\\s*,\\s*"));
        if (names.contains("*")) {
            return node;
        }
        // The copy takes the element name and attributes but no child nodes.
        ContentNode copy = new ContentNode();
        copy.setName(node.getName());
        copy.getAttributeList().clear();
        copy.getAttributeList().addAll(node.getAttributeList());
        for (int i = 0; i < node.getNProperties(); i++) {
            ContentProperty property = node.getProperty(i);
            String name = property.getName();
            boolean named = "dc:title".equals(name) || "upnp:class".equals(name) || names.contains(name);
            for (String entry : names) {
                // Filter "res@size" keeps the whole res property, with all of its attributes, not
                // only size.
                named |= entry.startsWith(name + "@");
            }
            if (named) {
                ContentProperty kept = new ContentProperty(name, property.getValue());
                kept.getAttributeList().addAll(property.getAttributeList());
                copy.addProperty(kept);
            }
        }
        return copy;
    }

    /**
     * "*" (or nothing) matches all; else comparisons "property op \"value\"" with the operators =,
     * derivedfrom and contains, joined by and / or, in parentheses where needed. Throws when the
     * criteria cannot be read.
     */
    static Predicate<ContentNode> parseSearchCriteria(String criteria) {
        if (criteria == null || criteria.trim().length() == 0 || "*".equals(criteria.trim())) {
            return node -> true;
        }
        List<String> tokens = new ArrayList<String>();
        Matcher matcher = SEARCH_TOKEN.matcher(criteria);
        int end = 0;
        // The tokens must follow each other with nothing skipped. An unclosed quote, as in
        // dc:title = "abc, stops the matching, and the nonblank rest makes the check below throw.
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (criteria.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException(criteria);
        }
        // A one-element array lets the recursive parsers share one cursor and advance it.
        int[] position = { 0 };
        Predicate<ContentNode> predicate = parseOr(tokens, position);
        // Tokens left over, such as a stray ")", make the criteria invalid.
        if (position[0] != tokens.size()) {
            throw new IllegalArgumentException(criteria);
        }
        return predicate;
    }

    /**
     * "or" binds more loosely than "and", so a and b or c reads as (a and b) or c; both keywords
     * match in any case.
     */
    private static Predicate<ContentNode> parseOr(List<String> tokens, int[] position) {
        Predicate<ContentNode> predicate = parseAnd(tokens, position);
        while (position[0] < tokens.size() && "or".equalsIgnoreCase(tokens.get(position[0]))) {
            position[0]++;
            predicate = predicate.or(parseAnd(tokens, position));
        }
        return predicate;
    }

    private static Predicate<ContentNode> parseAnd(List<String> tokens, int[] position) {
        Predicate<ContentNode> predicate = parseComparison(tokens, position);
        while (position[0] < tokens.size() && "and".equalsIgnoreCase(tokens.get(position[0]))) {
            position[0]++;
            predicate = predicate.and(parseComparison(tokens, position));
        }
        return predicate;
    }

    /**
     * A comparison is either a parenthesized group or the three tokens property, operator and
     * quoted value.
     */
    private static Predicate<ContentNode> parseComparison(List<String> tokens, int[] position) {
        if ("(".equals(tokens.get(position[0]))) {
            position[0]++;
            Predicate<ContentNode> predicate = parseOr(tokens, position);
            // The cursor moves past the token even when it is not ")", but the exception ends the
            // parse anyway.
            if (!")".equals(tokens.get(position[0]++))) {
                throw new IllegalArgumentException(")");
            }
            return predicate;
        }
        final String property = tokens.get(position[0]++);
        String operator = tokens.get(position[0]++);
        String quoted = tokens.get(position[0]++);
        if (!quoted.startsWith("\"")) {
            throw new IllegalArgumentException(quoted);
        }
        // Strips the quotes and removes each escaping backslash, so "a\"b" becomes a"b.
        final String value = quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1");
        if ("=".equals(operator)) {
            // Exact and case-sensitive; a node without the property never matches.
            return node -> value.equals(node.getPropertyValue(property));
        } else if ("derivedfrom".equalsIgnoreCase(operator)) {
            // Matches the value itself or a dotted extension of it. "object.item" matches
            // object.item.audioItem but not object.itemX.
            return node -> node.getPropertyValue(property).equals(value)
                    || node.getPropertyValue(property).startsWith(value + ".");
        } else if ("contains".equalsIgnoreCase(operator)) {
            // Case-insensitive with Locale.ROOT, so the result does not depend on the device's
            // locale.
            return node -> node.getPropertyValue(property).toLowerCase(Locale.ROOT)
                    .contains(value.toLowerCase(Locale.ROOT));
        }
        // Any other operator throws, and search answers it with 708.
        throw new IllegalArgumentException(operator);
    }

    @Override
    public boolean start() {
        // The service is marked running first, and the result of starting the policy is returned.
        super.start();
        return policy.start();
    }

    @Override
    public boolean stop() {
        // The policy is stopped before the service is marked as not running, the reverse of start.
        policy.stop();
        return super.stop();
    }

    /**
     * The policy with that ID ("A" CustomDirectoryPolicy, "B" MediaStorePolicy), or null.
     */
    public ContentServicePolicy getContentServicePolicy(String policyID) {
        return policies.get(policyID);
    }

    /**
     * Makes the policy with that ID the active one, started in place of the other while the
     * service runs. False for an unknown ID.
     */
    public synchronized boolean setContentServicePolicy(String policyID) {
        // An unknown ID returns false and leaves the active policy as it is.
        ContentServicePolicy next = policies.get(policyID);
        if (next == null) {
            return false;
        }
        // The policies are swapped only while the service runs. SystemUpdateID is then raised,
        // because the whole tree has changed.
        if (next != policy && isRunning()) {
            policy.stop();
            next.start();
            updateSystemUpdateID();
        }
        // When the service is not running, the new policy is only recorded; start will start it
        // later.
        policy = next;
        return true;
    }

    /**
     * The node with that ID in the active policy's tree, or among the objects created in the upload
     * container; null when there is none.
     */
    public ContentNode findContentNodeByID(String id) {
        // The active policy is searched first, and the upload container only when it has no match.
        ContentNode node = policy.findContentNodeByID(id);
        return node != null ? node : uploadContainer.findContentNodeByID(id);
    }

    /**
     * Items and containers share one ID space and one path map.
     */
    public String getNextItemID(String path) {
        return getNextContainerID(path);
    }

    /**
     * The same path always gives the same ID, whether an item's or a container's.
     */
    public String getNextContainerID(String path) {
        // The absolute path makes relative and absolute forms of the same file share one ID.
        // computeIfAbsent on the concurrent map runs the counter only once for each new path, even
        // when threads race.
        return pathIDs.computeIfAbsent(new File(path).getAbsolutePath(),
                key -> Integer.toString(lastObjectID.incrementAndGet()));
    }

    /**
     * A new ID for each transfer.
     */
    public int getTransferID() {
        // Counts 1, 2, 3 and so on, independently of the object IDs.
        return lastTransferID.incrementAndGet();
    }

    public String getContentExportURL(String id) {
        // Uses the first usable local address and the device's HTTP port.
        return getContentImportURL(HostInterface.getFirstUsableAddress(), device.getHTTPPort(), id);
    }

    public String getContentImportURL(String address, int port, String id) {
        return HttpUtil.appendParameter("http://" + address + ":" + port + CONTENT_PATH, "id", id);
    }

    public TempNewFileDao getUploadNewFileDao() {
        return uploadNewFileDao;
    }

    public MediaMetaRetriever getMediaMetaRetriever() {
        return mediaMetaRetriever;
    }

    public DLNAContext getDLNAContext() {
        return device.getDLNAContext();
    }

    public synchronized int getSystemUpdateID() {
        return systemUpdateID;
    }

    /**
     * Counts a change of the content; subscribers get the new SystemUpdateID.
     */
    public synchronized void updateSystemUpdateID() {
        // Pre-increment: the first change publishes 1 after the initial 0.
        setStateVariable("SystemUpdateID", ++systemUpdateID);
    }
}
