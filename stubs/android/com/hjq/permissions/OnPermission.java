/* Stand-in for XXPermissions' OnPermission (com.hjq.permissions): not served by any registry; result callback of the small replacement below. */
package com.hjq.permissions;

import java.util.List;

/**
 * Result of {@link XXPermissions#request(OnPermission)}.
 */
public interface OnPermission {

    /**
     * Some or all of the asked permissions are granted; isAll is true when none was refused.
     */
    void hasPermission(List<String> granted, boolean isAll);

    /**
     * Some permissions were refused; quick is true when one of them is refused for good
     * (the system will not ask again).
     */
    void noPermission(List<String> denied, boolean quick);
}
