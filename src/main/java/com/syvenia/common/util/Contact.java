package com.syvenia.common.util;

/**
 * Only the element type of Serch's unused contacts list; it has no members.
 */
public class Contact {
}
