package app.temp.core

/** Where a temporary file came from. */
enum class Origin {
    /**
     * Adding a value forces every exhaustive when over Origin to handle it.
     */
    FIRST,
    IMPORTED,
}
