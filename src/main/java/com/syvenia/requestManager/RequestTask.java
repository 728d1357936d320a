package com.syvenia.requestManager;

/**
 * Only the element type of RequestSingle's queue; no member of it is called.
 */
public class RequestTask {
}
