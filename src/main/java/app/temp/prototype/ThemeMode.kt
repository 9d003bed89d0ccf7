/*
 * Three theme options; their declaration order fixes each ordinal and the order of entries.
 */
package app.temp.prototype

enum class ThemeMode { SYSTEM, LIGHT, DARK }
