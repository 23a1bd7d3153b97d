/*
 * Shared rule constants: the ALL target, reserved tag names for source and session IDs, the mode
 * letters, and comparison flag bits, where CONTAINS is START_WITH|END_WITH, or 0x06.
 */
package com.dalnorix.sdk.msg;

public class RuleConstant {
    public final static String ALL = "*";

    public final static String TAG_SRC_ID = "@0";
    public final static String TAG_SESSION_ID = "@1";

    public final static String MODE_AND = "A";
    public final static String MODE_OR = "O";
    public final static String MODE_XOR = "X";

    public final static int NOT = 0x01;
    public final static int START_WITH = 0x02;
    public final static int END_WITH = 0x04;
    public final static int CONTAINS = START_WITH | END_WITH;
    public final static int MATCH = 0x08;
}
