/*
 * Immutable value holder for a titled list of pages with a truncation flag; equality and hashing
 * use all three fields.
 */
package app.reader;

import java.util.ArrayList;

public final class PageResult {
    public final String title;
    public final ArrayList pages;
    public final boolean truncated;

    public PageResult(String title, ArrayList pages, boolean truncated) {
        this.title = title;
        this.pages = pages;
        this.truncated = truncated;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof PageResult)) return false;
        PageResult other = (PageResult) object;
        // title and pages must be non-null, because equals and hashCode call methods on them
        // directly.
        if (!this.title.equals(other.title)) return false;
        if (!this.pages.equals(other.pages)) return false;
        return this.truncated == other.truncated;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with a 31-based hash; 1231 and 1237 match Boolean.hashCode for true
        // and false.
        return (this.pages.hashCode() + this.title.hashCode() * 31) * 31 + (this.truncated ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "Page(title=" + this.title + ", pages=" + this.pages + ", truncated=" + this.truncated + ")";
    }
}
