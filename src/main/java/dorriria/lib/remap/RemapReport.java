/*
 * Result of a remapping run: names in insertion order, plus lists of class names the run skipped
 * or flagged.
 */
package dorriria.lib.remap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemapReport {
    public final Map<String, String> remapped = new LinkedHashMap<>();
    public final List<String> skipped = new ArrayList<>();
    public final List<String> shouldHaveBeenMapped = new ArrayList<>();
}
