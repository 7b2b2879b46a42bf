/* Small stand-in for the AndroidX MediaRouter library (androidx.mediarouter.media), written for
 * this project. Only what the project calls; it knows no remote routes. */
package androidx.mediarouter.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists media routes. Only the phone's own default route exists; callbacks are kept but no
 * remote route is ever discovered, so they are never called.
 */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();

    private MediaRouter() {
        routes.add(new RouteInfo("DEFAULT_ROUTE", "Phone", true, new ArrayList<>(), null));
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) instance = new MediaRouter();
        return instance;
    }

    public List<RouteInfo> getRoutes() { return Collections.unmodifiableList(routes); }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(Callback callback) { callbacks.remove(callback); }

    /** Told when routes appear, change or go away. */
    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) { }

        public void onRouteChanged(MediaRouter router, RouteInfo route) { }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) { }
    }

    /** One route: id, name, whether it is the default, its control categories and extras. */
    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final boolean isDefault;
        private final List<String> categories;
        private final Bundle extras;

        RouteInfo(String id, String name, boolean isDefault, List<String> categories,
                Bundle extras) {
            this.id = id;
            this.name = name;
            this.isDefault = isDefault;
            this.categories = categories;
            this.extras = extras;
        }

        public String getId() { return id; }

        public String getName() { return name; }

        public boolean isEnabled() { return true; }

        public boolean isDefault() { return isDefault; }

        public Bundle getExtras() { return extras; }

        /** True when the route supports any of the selector's control categories. */
        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (categories.contains(category)) return true;
            }
            return false;
        }

        /** Selecting the phone's own route changes nothing. */
        public void select() { }
    }
}
