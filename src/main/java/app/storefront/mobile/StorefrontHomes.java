package app.storefront.mobile;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/** The homes one connect attempt has not tried yet, in the order they are tried. */
final class StorefrontHomes {

    private final LinkedHashSet<URI> homes = new LinkedHashSet<>();
    private boolean advanced;

    StorefrontHomes(List<URI> discovered, String preferred) {
        for (URI home : discovered) if (home.toString().equals(preferred)) homes.add(home);
        homes.addAll(discovered);
    }

    URI next() {
        Iterator<URI> untried = homes.iterator();
        URI home = untried.next();
        untried.remove();
        return home;
    }

    boolean hasNext() { return !homes.isEmpty(); }

    /** A new attempt: the homes this one left untried, then the newly discovered ones. */
    StorefrontHomes resume(List<URI> discovered, String preferred) {
        StorefrontHomes resumed = new StorefrontHomes(new ArrayList<>(homes), null);
        resumed.homes.addAll(new StorefrontHomes(discovered, preferred).homes);
        return resumed;
    }

    /** An attempt moves on by itself once; a further home waits for the retry button. */
    boolean canAdvanceAutomatically() {
        if (advanced) return false;
        advanced = true;
        return true;
    }

    static boolean canRetryInitialPage(boolean initialPage, String method, int errorCode) {
        StorefrontRecovery reason = StorefrontRecovery.pageError(errorCode);
        return initialPage && "GET".equals(method)
                && (reason == StorefrontRecovery.DNS || reason == StorefrontRecovery.CONNECTION);
    }
}
