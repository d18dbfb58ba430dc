// Stand-in for the Vungle SDK: play settings (none used).
package com.vungle.warren;

public class AdConfig {
    public AdConfig() {
    }
}
