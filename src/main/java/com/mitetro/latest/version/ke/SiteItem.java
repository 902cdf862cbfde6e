/*
 * Immutable pair of a site's display name and its icon resource id.
 */
package com.mitetro.latest.version.ke;

public class SiteItem {
    public final String name;
    public final int iconRes;

    public SiteItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }
}
