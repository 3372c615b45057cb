// Stand-in for a jsoup-internal reference to one parsed source; compared by identity only.
package source;

public class SourceRef {
}
