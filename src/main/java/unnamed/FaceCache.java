package unnamed;

import java.util.Vector;

/**
 * FaceCache - LRU cache for portrait images.
 * Each portrait has a name "Face_<index>". Up to 4 faces are held in memory
 * simultaneously; the least-recently-used one is evicted when the limit is reached.
 *
 * Faces are loaded from "/face.bin".
 */
public final class FaceCache {

    /** Pre-built resource name strings Face_0 to Face_29. */
    public static String[] faceNames;

    /**
     * LRU cache: front = most recently used; last = oldest.
     */
    public static Vector recentFaces;

    static {
        faceNames = new String[30];
        for (int i = 0; i < faceNames.length; i++) {
            faceNames[i] = "Face_" + i;
        }
        recentFaces = new Vector();
    }

    /**
     * Return the TileSheet for the portrait with the given index, loading it
     * into the cache if necessary.
     */
    public static TileSheet loadFace(int index) {
        // index must be 0..29; any other value throws ArrayIndexOutOfBoundsException before the
        // cache is touched.
        String faceName = faceNames[index];

        // Cache hit: move to front
        for (int i = 0; i < recentFaces.size(); i++) {
            String cached = (String)recentFaces.elementAt(i);
            if (cached.equals(faceName)) {
                // Moving a hit to index 0 keeps the vector ordered by recency, so the last element
                // is always the one to evict.
                recentFaces.removeElementAt(i);
                recentFaces.insertElementAt(cached, 0);
                return GameData.findResource(cached);
            }
        }

        // Cache full: evict LRU (last element)
        int size = recentFaces.size();
        // Eviction runs before the load, so at most 4 faces are held; the fifth distinct face
        // evicts the oldest one.
        if (size >= 4) {
            String evict = (String)recentFaces.elementAt(size - 1);
            recentFaces.removeElementAt(size - 1);
            GameData.removeResource(evict);
        }

        // Load new portrait from /face.bin
        GameData.loadResource("/face.bin", faceName);
        recentFaces.insertElementAt(faceName, 0);
        return GameData.findResource(faceName);
    }

    /** Forget all cached portrait names. */
    public static void clearFaces() {
        // Only the names are dropped here; no resource is removed from GameData.
        recentFaces.removeAllElements();
    }
}
