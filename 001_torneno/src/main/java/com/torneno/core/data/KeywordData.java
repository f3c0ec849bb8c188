/*
 * Represents a Transit keyword as an optional namespace plus a name, split from a "ns/name" string
 * at construction. The full value string and the hash are computed lazily and cached in transient
 * fields.
 */
package com.torneno.core.data;

import com.torneno.suiteapi.common.DeepCloneable;
import com.cognitect.transit.Keyword;

public final class KeywordData implements Keyword, DeepCloneable {
    final String ns;
    final String name;
    transient String _str;
    transient int _hash;

    public KeywordData(String nsName) {
        // Only the first slash splits, so "a/b/c" gives namespace "a" and name "b/c"; without a
        // slash the namespace stays null.
        int i = nsName.indexOf('/');
        if (i == -1) {
            this.ns = null;
            this.name = nsName.intern();
        } else {
            this.ns = nsName.substring(0, i).intern();
            this.name = nsName.substring(i + 1).intern();
        }
    }

    public String toString() {
        return ":" + this.getValue();
    }

    public String getName() {
        return this.name;
    }

    public String getNamespace() {
        return this.ns;
    }

    public String getValue() {
        if (this._str != null) {
            return this._str;
        } else {
            if (this.ns != null) {
                this._str = this.ns + "/" + this.name;
            } else {
                this._str = this.name;
            }

            return this._str;
        }
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Reference comparison works because both parts are interned here; another Keyword matches
        // only if its strings are the same instances.
        return o instanceof Keyword && ((Keyword)o).getNamespace() == this.ns && ((Keyword)o).getName() == this.name;
    }

    public int hashCode() {
        if (this._hash == 0) {
            // Zero doubles as the "not yet computed" marker, so a value whose hash is zero is
            // recomputed on each call.
            _hash = 17 * this.toString().hashCode();
        }

        return _hash;
    }

    @Override
    public int compareTo(Keyword o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public KeywordData clone() {
        return this;
    }
}
