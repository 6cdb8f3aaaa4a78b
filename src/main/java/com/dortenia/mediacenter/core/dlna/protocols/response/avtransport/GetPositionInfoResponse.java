/*
 * Reads the output arguments of a GetPositionInfo answer. Track, RelCount and AbsCount go through
 * the base integer lookup. The duration, metadata, URI and both times are returned as the raw
 * strings of the reply.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.avtransport;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

/**
 * The times are H:MM:SS.
 */
public class GetPositionInfoResponse extends BaseActionResponse {
    public GetPositionInfoResponse(BaseActionRequest request) {
        super(request);
    }

    public int getTrack() {
        return getIntegerArgumentValue("Track");
    }

    public String getTrackDuration() {
        return getArgumentValue("TrackDuration");
    }

    public String getTrackMetaData() {
        return getArgumentValue("TrackMetaData");
    }

    public String getTrackURI() {
        return getArgumentValue("TrackURI");
    }

    public String getRelTime() {
        return getArgumentValue("RelTime");
    }

    public String getAbsTime() {
        return getArgumentValue("AbsTime");
    }

    /**
     * The counters are parsed as ints, unlike RelTime and AbsTime, which stay unparsed strings.
     */
    public int getRelCount() {
        return getIntegerArgumentValue("RelCount");
    }

    public int getAbsCount() {
        return getIntegerArgumentValue("AbsCount");
    }
}
