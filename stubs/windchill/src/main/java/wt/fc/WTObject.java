// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.fc;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A persistent object; the stand-in gives each a new id when it is made.
 */
public abstract class WTObject {
    private static final AtomicLong NEXT_ID = new AtomicLong(100000);

    private final long id = NEXT_ID.incrementAndGet();
    private final String name;

    protected WTObject(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
