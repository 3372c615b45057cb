// Stand-in for jsoup-internal parse settings (the parser a node was read with), as
// AppUtilsKt.documentOf returns them.
package config;

public class Settings {
    public final SettingsData data;

    public Settings(SettingsData data) {
        this.data = data;
    }
}
