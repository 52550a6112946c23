// Stand-in for the QPOS vendor SDK's TLV item (com.gardazo.xpos.utils.TlvNode): tag, length and
// value as hex text, and the items inside a constructed one.
package com.gardazo.xpos.utils;

import java.util.ArrayList;
import java.util.List;

public class TlvNode {
    public String tag;
    public String length;
    public String value;
    public boolean isConstructed;
    public List<TlvNode> children = new ArrayList<TlvNode>();

    @Override
    public String toString() {
        return tag + " " + length + " " + value;
    }
}
