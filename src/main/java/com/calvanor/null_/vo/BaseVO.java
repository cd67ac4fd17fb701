package com.calvanor.null_.vo;

/**
 * What a request hands to its listener: an ad view, an error or a list of ads.
 */
public interface BaseVO {
    Object getExtendedData();

    void setExtendedData(Object data);
}
