// Stand-in for the Piwik analytics SDK: logs what it gets, sends nothing.
package org.piwik.sdk;

public enum QueryParams {
    EVENT_CATEGORY, EVENT_ACTION, EVENT_NAME, EVENT_VALUE
}
