/*
 * Defines a file status enum with exactly two values, ACTIVE and GONE.
 */
package app.temp.core

enum class FileStatus { ACTIVE, GONE }
