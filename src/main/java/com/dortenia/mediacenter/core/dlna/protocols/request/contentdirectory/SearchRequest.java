/*
 * Builds a ContentDirectory Search action for a device from a container, a search criteria string,
 * a filter, a starting index, a requested count and sort criteria, each set as an argument.
 * Integer settings are sent as decimal text, and post() returns a SearchResponse.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.SearchResponse;
import com.dortenia.mediacenter.core.upnp.Device;

public class SearchRequest extends BaseActionRequest {
    public SearchRequest(Device device) {
        super(device, ServiceType.ContentDirectory, "Search");
    }

    public void setContainerID(String containerID) {
        setArgumentValue("ContainerID", containerID);
    }

    public void setSearchCriteria(String searchCriteria) {
        // Passed through as given; nothing here checks its syntax.
        setArgumentValue("SearchCriteria", searchCriteria);
    }

    public void setFilter(String filter) {
        setArgumentValue("Filter", filter);
    }

    public void setStartingIndex(int startingIndex) {
        // Sent as decimal text, e.g. 0 becomes "0"; it does nothing when the device has no Search
        // action.
        setArgumentValue("StartingIndex", startingIndex);
    }

    public void setRequestedCount(int requestedCount) {
        setArgumentValue("RequestedCount", requestedCount);
    }

    public void setSortCriteria(String sortCriteria) {
        setArgumentValue("SortCriteria", sortCriteria);
    }

    @Override
    protected BaseActionResponse createResponse() {
        return new SearchResponse(this);
    }
}
