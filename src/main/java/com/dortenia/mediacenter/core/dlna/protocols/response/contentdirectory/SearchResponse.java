package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.DIDLLite;

public class SearchResponse extends BaseActionResponse {
    private DIDLLite result;

    public SearchResponse(BaseActionRequest request) {
        super(request);
    }

    /**
     * The content objects of the DIDL-Lite Result, parsed on first use; none when it is empty or
     * cannot be parsed.
     */
    public synchronized DIDLLite getResult() {
        if (result == null) {
            result = new DIDLLite(getArgumentValue("Result"));
        }
        return result;
    }

    public int getNumberReturned() {
        return getIntegerArgumentValue("NumberReturned");
    }

    public int getTotalMatches() {
        return getIntegerArgumentValue("TotalMatches");
    }

    public int getUpdateID() {
        return getIntegerArgumentValue("UpdateID");
    }
}
