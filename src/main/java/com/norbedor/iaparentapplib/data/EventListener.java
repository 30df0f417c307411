/*
 * Callback for named events. properties may be null.
 */
package com.norbedor.iaparentapplib.data;

import java.util.Map;

public interface EventListener
{
    void handleEvent(String eventName, Map<String, String> properties);
}
