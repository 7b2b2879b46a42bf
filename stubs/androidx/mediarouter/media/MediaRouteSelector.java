/* Small stand-in for the AndroidX MediaRouter library (androidx.mediarouter.media), written for
 * this project. Only what the project calls; it knows no remote routes. */
package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The control categories a route must support to be wanted. */
public final class MediaRouteSelector {
    private final List<String> categories;

    MediaRouteSelector(List<String> categories) {
        this.categories = Collections.unmodifiableList(new ArrayList<>(categories));
    }

    public List<String> getControlCategories() { return categories; }

    /** Collects control categories. */
    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!categories.contains(category)) categories.add(category);
            return this;
        }

        public MediaRouteSelector build() { return new MediaRouteSelector(categories); }
    }
}
