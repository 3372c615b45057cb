// Stand-in for the jsoup-internal default settings builder that AppUtilsKt.documentOf falls back to.
package config;

public class SettingsData {
}
