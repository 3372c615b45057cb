// Stand-in for NativeHTML: the unit a CSS value is read in (AppUtilsKt.fontStyleFlags reads a
// plain number).
package style;

public enum ValueType {
    NUMBER
}
