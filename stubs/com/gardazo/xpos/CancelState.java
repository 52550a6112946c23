// Stand-in for the QPOS vendor SDK's cancel flag (com.gardazo.xpos.CancelState): set when a wait
// on the link is cancelled.
package com.gardazo.xpos;

public class CancelState {
    public static volatile boolean cancelled = false;
}
