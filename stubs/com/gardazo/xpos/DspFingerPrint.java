// Stand-in for the QPOS vendor SDK's fingerprint module (com.gardazo.xpos.DspFingerPrint): the
// link keeps one; the app calls none of its members.
package com.gardazo.xpos;

public class DspFingerPrint {
}
