/*
 * Routes URIs to handlers with a tree whose levels are the scheme, then the authority, then each
 * path segment. addRoute walks down from the root, reusing a child whose segment string is equal
 * or appending a new one, and stores the handler on the last node. match walks the same levels
 * over an android Uri and takes, at each level, the first child in insertion order that fits, so
 * routes registered earlier win over later overlapping ones.
 */
package app.jalromex.core;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class PathTree {
    public static final Pattern SEPARATOR = Pattern.compile("/");

    public RouteHandler handler = null;
    // 0: literal segment, 1: "*" matches one segment, 2: "**" matches the rest
    public int matchType = -1;
    public final ArrayList<PathTree> children = new ArrayList<PathTree>();
    public String segment = null;

    public PathTree(int code) { }

    /**
     * scheme and authority must be non-null because equals is called on them; a null path stores
     * the handler on the authority node.
     */
    public final void addRoute(String scheme, String authority, String path, RouteHandler handler) {
        String[] paths = null;
        int end;

        if (path != null) {
            // Only one leading slash is removed, so "/a/b" and "a/b" register the same segments;
            // "" or "/" split into one empty segment.
            if (path.length() > 0 && path.charAt(0) == '/') {
                path = path.substring(1);
            }

            paths = SEPARATOR.split(path);
        }

        end = (paths != null) ? paths.length : 0;
        PathTree node = this;

        // index -2 is the scheme, -1 the authority, then the path segments
        for (int index = -2; index < end; index++) {
            final String segment;

            if (index == -2) {
                segment = scheme;
            } else if (index == -1) {
                segment = authority;
            } else {
                segment = paths[index];
            }

            final ArrayList<PathTree> children = node.children;
            final int children_count = children.size();

            int child_index = 0;

            for (; child_index < children_count; child_index++) {
                final PathTree child = children.get(child_index);

                if (segment.equals(child.segment)) {
                    node = child;
                    break;
                }
            }

            // Reaching the end of the loop means no child had this segment; "*" and "**" are
            // stored as the segment too, so adding them again reuses the same node.
            if (child_index == children_count) {
                final PathTree child = new PathTree();

                if (segment.equals("**")) {
                    child.matchType = 2;
                } else if (segment.equals("*")) {
                    child.matchType = 1;
                } else {
                    child.matchType = 0;
                }

                child.segment = segment;

                node.children.add(child);

                node = child;
            }
        }

        // A second route with identical segments replaces the earlier handler.
        node.handler = handler;
    }

    public PathTree() { }

    /**
     * Returns the handler of the node reached after the last segment, which is null if that node
     * lies only on the way to a longer route.
     */
    public final Object match(final Uri component) {
        final List<String> segs = component.getPathSegments();
        final int end = segs.size();

        if (end == 0 && component.getAuthority() == null) {
            // No authority and no path segments: only the root's handler applies
            return handler;
        }

        PathTree node = this;

        for (int index = -2; index < end; index++) {
            final String segment;

            if (index == -2) {
                segment = component.getScheme();
            } else if (index == -1) {
                segment = component.getAuthority();
            } else {
                segment = segs.get(index);
            }

            final ArrayList<PathTree> children = node.children;

            if (children == null) {
                break;
            }

            final int children_size = children.size();

            node = null;

            for (int child_index = 0; child_index < children_size; child_index++) {
                final PathTree child = children.get(child_index);
                // Children are tried in order and the first fit wins: a "*" child added before a
                // literal "b" matches "b" first, and a "**" child returns its handler at once,
                // ignoring the remaining segments, even at the scheme level.
                switch (child.matchType) {
                    case 0:
                        if (child.segment.equals(segment)) {
                            node = child;
                        }
                        break;
                    case 1:
                        node = child;
                        break;
                    case 2:
                        return child.handler;
                }
                if (node != null) {
                    break;
                }
            }

            // No child fits this segment, so the URI has no route.
            if (node == null) {
                return null;
            }
        }
        return node.handler;
    }
}
