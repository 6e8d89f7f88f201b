/*
 * A single shared instance walks the frame list once, keeping in level the list of nodes at the
 * current depth.
 */
package coldfusion.monitor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a request's code flow from the stacks of its page elements: the stacks (outermost frame
 * first, each ended by a "\n" marker) are merged into a tree in which a frame shared by several
 * stacks appears once, with how many of them ran through it.
 */
public class CodeMergeUtil {

    private static final CodeMergeUtil instance = new CodeMergeUtil();

    public static CodeMergeUtil getInstance() {
        return instance;
    }

    /** Returns the root nodes; each node is a map of frame, count and children. */
    public List<Map<String, Object>> mergeStackTrace(List<String> tagStack) {
        List<Map<String, Object>> roots = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> level = roots;
        for (String frame : tagStack) {
            // The marker ends the current stack, so the next frame is looked for among the roots
            // again; without a marker, the next stack would nest under the last frame.
            if ("\n".equals(frame)) {
                level = roots;
                continue;
            }
            Map<String, Object> node = null;
            // Siblings are matched on their exact frame string by a linear search.
            for (Map<String, Object> n : level) {
                if (frame.equals(n.get("frame"))) {
                    node = n;
                    break;
                }
            }
            if (node == null) {
                node = new LinkedHashMap<String, Object>();
                node.put("frame", frame);
                node.put("count", 0);
                node.put("children", new ArrayList<Map<String, Object>>());
                level.add(node);
            }
            // Example: a, b, \n, a, c, \n gives one root a with count 2 and children b and c with
            // count 1 each.
            node.put("count", (Integer) node.get("count") + 1);
            level = (List<Map<String, Object>>) node.get("children");
        }
        return roots;
    }
}
