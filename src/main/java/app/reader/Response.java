/*
 * Pairs a URL with the PageResult extracted from it as a fixed value, with field-by-field equality
 * and text output.
 */
package app.reader;

import kotlin.jvm.internal.Intrinsics;


public final class Response {

    public final String url;

    public final PageResult document;

    public Response(String url, PageResult document) {
        this.url = url;
        this.document = document;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        } 
        if (!(object instanceof Response)) {
            return false;
        }

        Response _response = (Response) object;
        if (!Intrinsics.areEqual(this.url, _response.url)) {
            return false;
        } 
        if (!Intrinsics.areEqual(this.document, _response.document)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the url hash plus the document hash. equals compares through
        // null-tolerant areEqual, but this needs both fields to be non-null.
        int result = 31 * this.url.hashCode();
        return result + this.document.hashCode();
    }

    @Override
    public final String toString() {
        return (new StringBuilder()).append("Response(url=")
            .append(url)
            .append(", document=")
            .append(document)
            .append(')')
            .toString();
    }
}
