/*
 * Keeps the frames in an ArrayList whose end is the top of the stack, so push, pop and both peeks
 * touch only its last elements. Every method locks the stack object, and the copy constructor
 * locks the stack it copies, so a copy made on another thread never sees a half-done push or pop.
 */
package coldfusion.monitor.stack;

import java.util.ArrayList;
import java.util.List;

/**
 * The CFML call stack of a monitored request: the tags and functions running, innermost last.
 * Copies are taken for the page elements that end, so each keeps the stack it ran under.
 */
public class CFStack {

    private final ArrayList<CFStackFrame> frames;

    public CFStack() {
        frames = new ArrayList<CFStackFrame>();
    }

    public CFStack(CFStack other) {
        // Frames have only final fields, so the new list can share them with the old one.
        synchronized (other) {
            frames = new ArrayList<CFStackFrame>(other.frames);
        }
    }

    public synchronized void pushStackFrame(String templatePath, String elementName, int lineNo, boolean isTag) {
        frames.add(new CFStackFrame(templatePath, elementName, lineNo, isTag));
    }

    public synchronized CFStackFrame popStackFrame() {
        // An empty stack gives null, not an exception.
        return frames.isEmpty() ? null : frames.remove(frames.size() - 1);
    }

    public synchronized CFStackFrame peekStackFrame() {
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }

    /** The innermost function frame, or null when no function is running. */
    public synchronized CFStackFrame peekFunctionStackFrame() {
        // Scans from the innermost frame outward and skips tags. Example: [f(), cfloop, cfif] from
        // outermost to innermost returns f().
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (!frames.get(i).isTag()) {
                return frames.get(i);
            }
        }
        return null;
    }

    public synchronized boolean isEmpty() {
        return frames.isEmpty();
    }

    /** The frames from the outermost to the innermost. */
    public synchronized List<String> getStackFramesAsStrings() {
        List<String> l = new ArrayList<String>(frames.size());
        for (CFStackFrame f : frames) {
            l.add(f.toString());
        }
        return l;
    }
}
