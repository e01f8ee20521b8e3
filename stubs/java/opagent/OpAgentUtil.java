// Stand-in for the OP account agent loader (vendor SDK, not on Maven): remembers that the agent was
// set up for this process.
package opagent;

import android.content.Context;

public final class OpAgentUtil {
    public static volatile boolean isInitialized;

    private OpAgentUtil() {
    }

    public static void initialize(Context context) {
        isInitialized = context != null;
    }
}
