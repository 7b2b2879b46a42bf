package com.weltalix.television;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Lists of actions shown over a screen, picked with the D-pad or by touch. */
final class TvActionPanel {
    interface Pick { void accept(int index); }
    private TvActionPanel() {}

    static void actions(Activity host, String title, String[] labels, Pick pick) {
        if (host.isFinishing() || labels.length == 0) return;
        new BrandTypography.DialogBuilder(host).setTitle(title)
                .setItems(labels, (dialog, which) -> pick.accept(which)).show();
    }

    /**
     * Hide or show a playlist's groups of one section: the long-pressed group (null for "All") can
     * be hidden, and each hidden group can be shown again. changed runs after every change.
     */
    static void groups(Activity host, String playlist, String section, String group, String name,
                       LinkedHashMap<String, String> names, Runnable changed) {
        Set<String> hidden = TvVisibility.hiddenGroups(host, playlist, section);
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (group != null && !hidden.contains(group)) {
            labels.add("Hide " + name);
            actions.add(() -> TvVisibility.setGroupHidden(host, playlist, section, group, true));
        }
        for (Map.Entry<String, String> entry : names.entrySet()) {
            if (!hidden.contains(entry.getKey())) continue;
            labels.add("Show " + entry.getValue());
            actions.add(() -> TvVisibility.setGroupHidden(host, playlist, section, entry.getKey(), false));
        }
        actions(host, name, labels.toArray(new String[0]), index -> {
            actions.get(index).run();
            changed.run();
        });
    }
}
