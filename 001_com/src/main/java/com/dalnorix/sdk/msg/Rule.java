package com.dalnorix.sdk.msg;

/**
 * Dispatch condition tree: a leaf matches one tag against a value with optional comparison flags,
 * and an AND or OR node holds its children as a list that starts at _sub and is linked through
 * _next.
 */
public final class Rule extends RuleConstant {
    String _tag;
    String _value;
    int _flags;
    String _mode;
    Rule _next;
    Rule _sub;

    public static Rule Build(String tag, int comp, String val) {
        Rule r = new Rule();
        r._tag = tag;
        r._value = val;
        r._flags = comp;

        return r;
    }

    public static Rule Build(String tag, String val) {
        Rule r = new Rule();
        r._tag = tag;
        r._value = val;

        return r;
    }

    public static Rule Build(String targets) {
        Rule r = new Rule();
        r._tag = targets;

        return r;
    }

    /**
     * On an AND node the new leaf is prepended to the children and the same node is returned;
     * otherwise a new AND node wrapping this rule is returned. Example: R(a,1).and(b,2) gives
     * AND[b=2, a=1].
     */
    public Rule and(String tag, String val) {
        Rule rule = this;

        if (_mode == MODE_AND) {
            Rule r = Build(tag, val);
            r._next = _sub;
            _sub = r;
        } else {
            Rule r = new Rule();
            r._mode = MODE_AND;
            r._sub = this;

            rule = r.and(tag, val);
        }

        return rule;
    }

    /**
     * Mirrors and() with MODE_OR, so an AND node becomes the first child of a new OR node.
     */
    public Rule or(String tag, String val) {
        Rule rule = this;

        if (_mode == MODE_OR) {
            Rule r = Build(tag, val);
            r._next = _sub;
            _sub = r;
        } else {
            Rule r = new Rule();
            r._mode = MODE_OR;
            r._sub = this;

            rule = r.or(tag, val);
        }
        return rule;
    }
}
