/* Stand-in for Kuaishou TurboAgent's OAIDProxy (com.kwai.monitor.log): not served by any registry. */
package com.kwai.monitor.log;

/**
 * Supplies the device OAID to TurboAgent on request.
 */
public interface OAIDProxy {
    String getOAID();
}
