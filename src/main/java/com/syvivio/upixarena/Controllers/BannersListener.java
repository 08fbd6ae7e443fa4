/*
 * Callbacks after banner reloads, with a new-banner flag, and after banner downloads.
 */
package com.syvivio.upixarena.Controllers;

import java.util.Set;

public interface BannersListener {
    void PostExecuteBannersReload(boolean hasNewBanners, Set<String> bannerSet);
    void PostExecuteBannersDownload(Set<String> bannerSet);
}
