/*
 * Sits in package com.portsip so tests outside it can reach PortSipSdk's package-private invite.
 */
package com.portsip;

/**
 * Test helper: the network side of the engine stand-in. An INVITE that reaches the engine gives a
 * session that the engine holds; its id is what onInviteIncoming then carries.
 */
public final class EngineSide {
    private EngineSide() {
    }

    public static long invite(PortSipSdk sdk, String caller) {
        return sdk.invite(caller);
    }
}
